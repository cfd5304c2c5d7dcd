/*
 * Effect cleanup that releases the tone generator when disposed, and does nothing when it is null.
 */
package com.garnevel.retail.lite.ui.pos

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorDisposable(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
    }
}
