package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garnevel.core.litesignup.R
import com.garnevel.core.liteonline.ShopPictureMath
import com.garnevel.core.signupkit.ui.Text

/** Sets the zoom, then clamps the pan to the new zoom when a bitmap is loaded. */
private fun applyZoomAndClampPan(
    bitmap: ImageBitmap?,
    zoomState: MutableFloatState,
    panXState: MutableFloatState,
    panYState: MutableFloatState,
    zoom: Float,
) {
    setZoom(zoomState, zoom)
    // With no bitmap there are no dimensions to clamp against, so the pan is left unchanged.
    if (bitmap != null) {
        // The clamp uses the zoom argument rather than the state, so the pan is bounded for the
        // new zoom even before the state is read back.
        val (cx, cy) = ShopPictureMath.clampPan(
            bitmap.width, bitmap.height, zoom, panXValue(panXState), panYValue(panYState),
        )
        setPanX(panXState, cx)
        setPanY(panYState, cy)
    }
}

/** The framed logo shown in 72/44/32dp circles with their labels, inside the FitLogoScreen card. */
@Composable
private fun ColumnScope.fitLogoPreviews(
    bitmap: ImageBitmap?,
    bg: Color,
    zoomState: MutableFloatState,
    panXState: MutableFloatState,
    panYState: MutableFloatState,
) {
    // Bottom alignment keeps the labels on one line even though the circles differ in height.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        // All three previews read the same zoom and pan, so each circle shows the same framing at
        // a different size.
        SizePreview(bitmap, zoomValue(zoomState), panXValue(panXState), panYValue(panYState), bg, 72.dp, stringResource(R.string.lsu_fit_size_shop))
        SizePreview(bitmap, zoomValue(zoomState), panXValue(panXState), panYValue(panYState), bg, 44.dp, stringResource(R.string.lsu_fit_size_list))
        SizePreview(bitmap, zoomValue(zoomState), panXValue(panXState), panYValue(panYState), bg, 32.dp, stringResource(R.string.lsu_fit_size_map))
    }
}

/**
 * One circular preview at the given size, with its label centred below.
 */
@Composable
private fun SizePreview(
    img: ImageBitmap?,
    zoom: Float,
    panX: Float,
    panY: Float,
    bg: Color,
    size: Dp,
    label: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, su.rowLine, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Passed interactive = false because these circles only show the framing.
            FittedLogo(img, zoom, panX, panY, bg, size, interactive = false)
        }
        Text(
            text = label,
            color = su.muted,
            textAlign = TextAlign.Center,
            style = su.rowSub,
        )
    }
}
