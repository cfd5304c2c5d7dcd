/*
 * Turns pinch and drag gestures into zoom and pan values held in three shared float states. Each
 * event scales and clamps the zoom, converts the pixel pan to a fraction of the area, clamps the
 * pan through ShopPictureMath, then writes all three states.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.garnevel.core.liteonline.ShopPictureMath

internal class ZoomPanPointerHandler(
    private val img: ImageBitmap?,
    private val zoomState: MutableFloatState,
    private val panXState: MutableFloatState,
    private val panYState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no image, gesture detection never starts and the states stay unchanged.
        val bm = img ?: return
        detectTransformGestures { centroid, pan, gestureZoom, _ ->
            val z = (zoomState.floatValue * gestureZoom).coerceIn(0.6f, 4.0f)
            // A 100 px drag across a 500 px wide area adds 0.2 to panX.
            val areaW = size.width.toFloat()
            val areaH = size.height.toFloat()
            val (px, py) = ShopPictureMath.clampPan(
                bm.width,
                bm.height,
                z,
                panXState.floatValue + pan.x / areaW,
                panYState.floatValue + pan.y / areaH,
            )
            zoomState.floatValue = z
            panXState.floatValue = px
            panYState.floatValue = py
        }
    }
}
