/*
 * When the effect is disposed, releases the tone generator if one exists.
 */
package com.garnevel.qsr.lite.ui.pos

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseToneOnDispose(
    private val generator: ToneGenerator?,
) : DisposableEffectResult {
  override fun dispose() {
    generator?.release()
  }
}
