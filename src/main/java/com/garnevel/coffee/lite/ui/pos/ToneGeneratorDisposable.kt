/*
 * Releases the tone generator when its effect is disposed. A null generator is skipped.
 */
package com.garnevel.coffee.lite.ui.pos

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

internal class ToneGeneratorDisposable(
    private val toneGenerator: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() { toneGenerator?.release() }
}
