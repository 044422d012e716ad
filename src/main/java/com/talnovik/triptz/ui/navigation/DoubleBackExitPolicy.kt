/*
 * Remembers the last home-root back press time so a second press within the window exits; reset or
 * resume forgets it.
 */
package com.talnovik.triptz.ui.navigation

class DoubleBackExitPolicy(
    private val exitWindowMillis: Long = 2_000L,
) {
    private var lastBackAtMillis: Long? = null

    fun onForegroundResumed() {
        lastBackAtMillis = null
    }

    fun onHomeRootBack(nowMillis: Long): AppBackAction {
        val previousBackAtMillis = lastBackAtMillis
        // With a 2000 window, presses at 1000 then 3000 exit since the bound is inclusive; 1000
        // then 3001 prompts again and restarts the window.
        val shouldExit = previousBackAtMillis != null && nowMillis - previousBackAtMillis <= exitWindowMillis
        return if (shouldExit) {
            lastBackAtMillis = null
            AppBackAction.ExitApp
        } else {
            lastBackAtMillis = nowMillis
            AppBackAction.PromptExit
        }
    }

    fun reset() {
        lastBackAtMillis = null
    }
}
