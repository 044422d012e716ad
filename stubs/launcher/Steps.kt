// The host's launcher, standing in for a device: the steps a person wrote, one a line.
package com.talnovik.triptz.stubs.launcher

import java.io.File

/** A node a step points at: `#tag` is a test tag, anything else a text or content description. */
sealed interface Target {
    data class Tag(val tag: String) : Target {
        override fun toString() = "#$tag"
    }

    data class Label(val text: String) : Target {
        override fun toString() = "\"$text\""
    }
}

sealed interface Step {
    data class Tap(val target: Target) : Step
    data class Type(val tag: String, val text: String) : Step
    data object Back : Step
    data class Open(val url: String) : Step
    data class Wait(val seconds: Double) : Step
    data class Sms(val tag: String, val phone: String) : Step
    data object Show : Step
}

/** A step that cannot run; [usage] when the steps file itself is wrong. */
class StepError(message: String, val usage: Boolean = false) : Exception(message)

/** A step and the line it came from, for messages. */
class Line(val number: Int, val text: String, val step: Step)

object Steps {
    const val Usage = """steps, one a line (# starts a comment line):
  tap <text>               tap the node with that text or content description
  tap #<testTag>           tap the node with that test tag
  type #<testTag> <text>   replace the field's text
  sms #<testTag> <phone>   type the last SMS code the backend sent to <phone> into the field
  back                     system back
  open <url>               deliver a deep link (ACTION_VIEW) to the running activity
  wait <seconds>           let time pass
  show                     print the screen only"""

    /** Reads every line first, so a mistyped step stops the run before the app starts. */
    fun read(file: File): List<Line> {
        if (!file.isFile) throw StepError("no steps file at $file")
        return file.readLines().mapIndexedNotNull { index, raw ->
            val text = raw.trim()
            if (text.isEmpty() || text.startsWith("#")) null else Line(index + 1, text, parse(index + 1, text))
        }
    }

    private fun parse(number: Int, text: String): Step {
        val command = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        fun fail(why: String): Nothing = throw StepError("line $number: $why: $text", usage = true)
        fun tag(word: String) = word.takeIf { it.length > 1 && it.startsWith("#") }?.drop(1) ?: fail("expected #<testTag>")
        return when (command) {
            "tap" -> when {
                rest.isEmpty() -> fail("tap what?")
                rest.startsWith("#") -> Step.Tap(Target.Tag(tag(rest)))
                else -> Step.Tap(Target.Label(rest))
            }
            "type" -> Step.Type(tag(rest.substringBefore(' ')), rest.substringAfter(' ', ""))
            "sms" -> {
                val phone = rest.substringAfter(' ', "").trim()
                if (phone.isEmpty()) fail("sms needs #<testTag> and a phone number")
                Step.Sms(tag(rest.substringBefore(' ')), phone)
            }
            "back" -> if (rest.isEmpty()) Step.Back else fail("back takes nothing")
            "open" -> if (rest.isEmpty()) fail("open needs a url") else Step.Open(rest)
            "wait" -> Step.Wait(rest.toDoubleOrNull()?.takeIf { it > 0 } ?: fail("wait needs seconds"))
            "show" -> if (rest.isEmpty()) Step.Show else fail("show takes nothing")
            else -> fail("unknown step '$command'")
        }
    }
}
