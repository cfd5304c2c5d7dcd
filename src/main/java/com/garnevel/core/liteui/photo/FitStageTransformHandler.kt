/*
 * Feeds pinch, pan and rotate gestures on the fit stage into the photo transform. On each gesture
 * event it calls applyGesture on ui.transform with the pan, zoom and rotation deltas. It also
 * passes the local frame width and height, each floored at 1 so an unmeasured frame never gives
 * zero. The new PhotoTransform that results goes to onTransformChange.
 */
package com.garnevel.core.liteui.photo

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class FitStageTransformHandler(
    private val onTransformChange: (PhotoTransform) -> Unit,
    private val ui: PhotoEditorUiState,
    private val localFrameSize: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, rotation ->
            onTransformChange(
                ui.transform.applyGesture(
                    pan.x,
                    pan.y,
                    zoom,
                    rotation,
                    localFrameSize.value.width.toFloat().coerceAtLeast(1f),
                    localFrameSize.value.height.toFloat().coerceAtLeast(1f),
                ),
            )
        }
    }
}
