package com.garnevel.core.signupkit.ui

import androidx.compose.runtime.MutableLongState

/**
 * Writes the frame time in milliseconds, relative to [start], into
 * [state] once per frame.
 */
class ArtClockTimeUpdater(
    private val state: MutableLongState,
    private val start: Long,
) : (Long) -> Unit {
    override fun invoke(nanos: Long) {
        // start must be in milliseconds on this frame clock. For example, 5_000_000_000 ns with
        // start 4_000 stores 1_000.
        state.longValue = nanos / 1_000_000L - start
    }
}
