/*
 * Releases the tone generator when its effect is disposed; if the generator is null, nothing
 * happens.
 */
package com.garnevel.mixedrice.lite.ui.pos

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class PosToneGeneratorDisposer(
    private val toneGenerator: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
    }
}
