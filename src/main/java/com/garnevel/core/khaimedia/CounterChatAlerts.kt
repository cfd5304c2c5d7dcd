package com.garnevel.core.khaimedia

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Beeps when a customer or rider writes to the counter: fed the unread chat count per order on
 * every order poll, it sounds once whenever any order's count rises. The first poll only sets the
 * baseline, so messages already waiting at start do not beep.
 */
class CounterChatAlerts(private val scope: CoroutineScope) {
    private var seen: Map<String, Int>? = null

    /** Takes the unread counts keyed by order id. */
    @Synchronized
    fun observe(unread: Map<String, Int>) {
        val before = seen
        seen = unread
        if (before == null) return
        if (unread.any { (order, count) -> count > (before[order] ?: 0) }) beep()
    }

    private fun beep() {
        scope.launch {
            // A device without a usable audio stream just stays silent.
            val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
                ?: return@launch
            try {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, BEEP_MS)
                delay(BEEP_MS + 50L)
            } finally {
                tone.release()
            }
        }
    }

    private companion object {
        const val BEEP_MS = 300
    }
}
