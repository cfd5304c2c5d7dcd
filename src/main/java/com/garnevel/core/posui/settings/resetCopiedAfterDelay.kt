/*
 * Clears a set copied flag after a two-second suspension, while an unset flag returns at once.
 */
package com.garnevel.core.posui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    if (copied.value) {
        delay(2000L)
        copied.value = false
    }
}
