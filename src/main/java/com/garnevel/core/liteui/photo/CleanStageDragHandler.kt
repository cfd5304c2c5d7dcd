/*
 * Turns a drag on the photo stage into a rub-out stroke, but only while rub-out mode is on. Each
 * point goes into the shared liveStroke state so the stroke in progress can be read while drawing.
 * When the drag ends, the whole list is handed to onAddRubOutStroke as one RubOutStroke. A
 * cancelled drag is dropped.
 */
package com.garnevel.core.liteui.photo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class CleanStageDragHandler(
    private val ui: PhotoEditorUiState,
    private val stageSize: MutableState<IntSize>,
    private val liveStroke: MutableState<List<Pair<Float, Float>>>,
    private val onAddRubOutStroke: (RubOutStroke) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The check happens when the handler starts, so with rub-out off no drag detector is set
        // up.
        if (!ui.rubOutActive) return

        // Stroke points are stored normalized to the stage size (0..1).
        detectDragGestures(
            onDragStart = { start ->
                val w = stageSize.value.width.toFloat().coerceAtLeast(1f)
                val h = stageSize.value.height.toFloat().coerceAtLeast(1f)
                liveStroke.value = listOf(
                    (start.x / w).coerceIn(0f, 1f) to (start.y / h).coerceIn(0f, 1f)
                )
            },
            onDragEnd = {
                if (liveStroke.value.isNotEmpty()) {
                    // The list is sent before it is cleared on the next line, so the callback gets
                    // the finished points.
                    onAddRubOutStroke(RubOutStroke(liveStroke.value))
                }
                liveStroke.value = emptyList()
            },
            onDragCancel = { liveStroke.value = emptyList() },
        ) { change, _ ->
            change.consume()
            // The size is read again on every move and floored at 1, so a zero-size stage never
            // divides by zero. For example, x=300 on a 600-wide stage stores 0.5, and x=700 clamps
            // to 1.
            val w = stageSize.value.width.toFloat().coerceAtLeast(1f)
            val h = stageSize.value.height.toFloat().coerceAtLeast(1f)
            liveStroke.value = liveStroke.value + (
                (change.position.x / w).coerceIn(0f, 1f) to
                    (change.position.y / h).coerceIn(0f, 1f)
                )
        }
    }
}
