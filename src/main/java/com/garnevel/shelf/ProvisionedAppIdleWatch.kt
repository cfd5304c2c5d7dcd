/*
 * Advances an idle timeout by one stage: it waits until the session reports idle and then raises a
 * prompt, or it counts a raised prompt down and then locks the session.
 */
package com.garnevel.shelf

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.stockops.session.ProvenEmployee
import com.garnevel.core.stockops.session.StockOpsSession
import kotlinx.coroutines.delay

suspend fun provisionedAppIdleWatch(session: StockOpsSession, signedInState: State<ProvenEmployee?>, idlePromptState: MutableState<Boolean>, idleSecondsLeftState: MutableState<Int>) {
    // Signed out: hide the prompt and restore the 30-second count.
    if (signedInState.value == null) { idlePromptState.value = false; idleSecondsLeftState.value = 30; return;  };
    if (idlePromptState.value) {
        // Count the prompt down once per second and lock when it runs out
        while (true) { delay(1000); idleSecondsLeftState.value -= 1; if (idleSecondsLeftState.value > 0) continue else break };
        session.lock();
        return
    } else {
        while (true) { delay(1000); if (session.isIdle) break };
        // With the count reset to 30, the countdown ticks 30 times before it locks.
        idleSecondsLeftState.value = 30;
        idlePromptState.value = true
    }
}
