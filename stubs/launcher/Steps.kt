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
    data class Type(val target: Target, val text: String) : Step
    data object Back : Step
    data class Open(val url: String) : Step
    data class Wait(val seconds: Double) : Step
    data class Sms(val target: Target, val phone: String) : Step
    data object Show : Step

    // The device's part.
    data class Pick(val files: List<File>) : Step
    data class Clip(val text: String) : Step
    data class Locate(val latitude: Double, val longitude: Double) : Step
    data class Peer(val text: String) : Step
    data object Relaunch : Step

    // The platform's acts on the backend stand-in.
    data class ApproveGuide(val phone: String, val guideSlug: String) : Step
    data object PublishUpdate : Step
    data class ReviseDocument(val key: String) : Step
    data object ExpireTokens : Step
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
  type <label> <text>      the same for the field with that label ("quoted" when it has spaces)
  sms #<testTag>|<label> <phone>
                           type the last SMS code (login or account deletion) the backend sent to <phone>
  back                     system back
  open <url>               deliver a deep link (ACTION_VIEW) to the running activity
  wait <seconds>           let time pass
  show                     print the screen only
the device's part:
  pick <file> [<file>...]  answer the picker the app just launched with those files (paths from the steps file)
  clip <text>              another app puts the text on the clipboard; the app is left and resumed
  locate <lat> <lng>       grant the location permission and report that position
  peer <text>              the other person in the conversation last opened writes the text
  relaunch                 the app's process ends and starts again with its stored data
the platform's acts on the backend stand-in:
  approve-guide <phone> [<guide slug>]
                           approve that user's guide application (as directory guide lin-westlake unless named)
  publish-update           publish a newer release (a package with its SHA-256, size and signature SHA-1)
  revise-document <key>    publish a new version of that app document (privacy-policy, user-service-agreement, ...)
  expire-tokens            expire every access token issued so far"""

    /** Reads every line first, so a mistyped step stops the run before the app starts. */
    fun read(file: File): List<Line> {
        if (!file.isFile) throw StepError("no steps file at $file")
        return file.readLines().mapIndexedNotNull { index, raw ->
            val text = raw.trim()
            if (text.isEmpty() || text.startsWith("#")) null else Line(index + 1, text, parse(index + 1, text, file.absoluteFile.parentFile))
        }
    }

    private fun parse(number: Int, text: String, directory: File): Step {
        val command = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        fun fail(why: String): Nothing = throw StepError("line $number: $why: $text", usage = true)
        fun tag(word: String) = word.takeIf { it.length > 1 && it.startsWith("#") }?.drop(1) ?: fail("expected #<testTag>")
        // A field: #<testTag>, a "quoted label" or a one-word label; then what follows it.
        fun field(): Pair<Target, String> = when {
            rest.startsWith("#") -> Target.Tag(tag(rest.substringBefore(' '))) to rest.substringAfter(' ', "")
            rest.startsWith("\"") && rest.indexOf('"', 1) > 1 ->
                Target.Label(rest.substring(1, rest.indexOf('"', 1))) to rest.substring(rest.indexOf('"', 1) + 1).trim()
            rest.isNotEmpty() -> Target.Label(rest.substringBefore(' ')) to rest.substringAfter(' ', "")
            else -> fail("expected #<testTag> or a label")
        }
        val words = rest.split(' ').filter { it.isNotEmpty() }
        return when (command) {
            "tap" -> when {
                rest.isEmpty() -> fail("tap what?")
                rest.startsWith("#") -> Step.Tap(Target.Tag(tag(rest)))
                else -> Step.Tap(Target.Label(rest))
            }
            "type" -> field().let { (target, value) -> Step.Type(target, value) }
            "sms" -> {
                val (target, phone) = field()
                if (phone.isBlank()) fail("sms needs #<testTag> or a label, and a phone number")
                Step.Sms(target, phone.trim())
            }
            "back" -> if (rest.isEmpty()) Step.Back else fail("back takes nothing")
            "open" -> if (rest.isEmpty()) fail("open needs a url") else Step.Open(rest)
            "wait" -> Step.Wait(rest.toDoubleOrNull()?.takeIf { it > 0 } ?: fail("wait needs seconds"))
            "show" -> if (rest.isEmpty()) Step.Show else fail("show takes nothing")
            "pick" -> if (words.isEmpty()) fail("pick needs a file") else Step.Pick(words.map { name ->
                File(name).let { if (it.isAbsolute) it else File(directory, name) }.takeIf { it.isFile } ?: fail("no file $name")
            })
            "clip" -> if (rest.isEmpty()) fail("clip needs text") else Step.Clip(rest)
            "locate" -> {
                val (latitude, longitude) = words.mapNotNull { it.toDoubleOrNull() }.takeIf { words.size == 2 && it.size == 2 } ?: fail("locate needs <lat> <lng>")
                Step.Locate(latitude, longitude)
            }
            "peer" -> if (rest.isEmpty()) fail("peer needs text") else Step.Peer(rest)
            "relaunch" -> if (rest.isEmpty()) Step.Relaunch else fail("relaunch takes nothing")
            "approve-guide" -> if (words.size in 1..2) Step.ApproveGuide(words[0], words.getOrElse(1) { "lin-westlake" }) else fail("approve-guide needs <phone> [<guide slug>]")
            "publish-update" -> if (rest.isEmpty()) Step.PublishUpdate else fail("publish-update takes nothing")
            "revise-document" -> if (words.size == 1) Step.ReviseDocument(words[0]) else fail("revise-document needs <key>")
            "expire-tokens" -> if (rest.isEmpty()) Step.ExpireTokens else fail("expire-tokens takes nothing")
            else -> fail("unknown step '$command'")
        }
    }
}
