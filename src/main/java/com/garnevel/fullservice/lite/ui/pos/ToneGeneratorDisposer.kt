/*
 * Releases the tone generator, if there is one, when the owning effect is disposed.
 */
package com.garnevel.fullservice.lite.ui.pos

internal class ToneGeneratorDisposer(
    private val generator: android.media.ToneGenerator?,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        generator?.release()
    }
}
