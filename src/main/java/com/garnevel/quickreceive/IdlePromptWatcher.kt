package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import com.garnevel.core.stockops.session.IDLE_PROMPT_SECONDS
import kotlinx.coroutines.delay

class IdlePromptWatcher(
    private val sessionActive: Boolean,
    private val activity: MainActivity,
    private val idlePrompt: MutableState<Boolean>,
    private val idleSecondsLeft: MutableState<Int>,
) {
    /**
     * Each call runs one phase and returns. The countdown starts only if run is called again once
     * idlePrompt is true.
     */
    suspend fun run() {
        if (!sessionActive) { idlePrompt.value = false; idleSecondsLeft.value = IDLE_PROMPT_SECONDS; return }
        if (!idlePrompt.value) {
            // Poll once a second until the session reports idle, then show the prompt.
            while (true) {
                delay(1000)
                if (activity.container.stockOps.session.isIdle()) {
                    idleSecondsLeft.value = IDLE_PROMPT_SECONDS; idlePrompt.value = true; break
                }
            }
        } else {
            // Prompt is showing: count down and lock the session when it reaches zero.
            while (true) {
                delay(1000)
                idleSecondsLeft.value -= 1
                // Using <= 0 also locks when the counter starts at zero or below.
                if (idleSecondsLeft.value <= 0) { activity.container.stockOps.session.lock(); break }
            }
        }
    }
}
