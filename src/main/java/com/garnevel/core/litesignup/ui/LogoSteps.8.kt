package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.garnevel.core.litesignup.R
import com.garnevel.core.liteonline.ShopPictureMath
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

@Composable
private fun FittedLogo(bitmap: ImageBitmap?, zoom: Float, panX: Float, panY: Float, bg: Color, size: Dp, guide: Boolean) {
    Canvas(Modifier.size(size)) {
        // The background is painted first, so any area the image leaves uncovered shows bg.
        drawRect(bg)
        if (bitmap != null) {
            // src holds fractions of the canvas: [0],[1] the offset, [2],[3] the size. With src =
            // [0.1, 0, 0.8, 1] on a 200 px canvas, the image lands at (20, 0) and is 160×200.
            val src = ShopPictureMath.imageRect(bitmap.width, bitmap.height, zoom, panX, panY)
            drawImage(
                bitmap,
                dstOffset = IntOffset((src[0] * this.size.width).toInt(), (src[1] * this.size.height).toInt()),
                dstSize = IntSize(
                    (src[2] * this.size.width).toInt().coerceAtLeast(1),
                    (src[3] * this.size.height).toInt().coerceAtLeast(1),
                ),
                filterQuality = FilterQuality.Medium,
            )
        }
        if (guide) {
            // 偶奇填充：矩形减去内切椭圆，只遮住圆外区域
            val circle = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, this@Canvas.size.width, this@Canvas.size.height))
                // The rect and the oval share the same bounds, and the canvas is square, so the
                // oval is the inscribed circle.
                addOval(Rect(0f, 0f, this@Canvas.size.width, this@Canvas.size.height))
            }
            drawPath(circle, Color.Black.copy(alpha = 0.38f))
            // The 2dp stroke is centered on the radius, so taking off 1dp keeps the ring's outer
            // edge on the canvas edge.
            drawCircle(Color.White, radius = this.size.minDimension / 2f - 1.dp.toPx(), style = Stroke(2.dp.toPx()))
        }
    }
}

/** 明暗判断（粗略，未做 gamma 校正）。 */
private fun Color.luminance(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

/** 转为 ARGB 整数。 */
private fun colorArgb(c: Color): Int =
    ((c.alpha * 255f).toInt() shl 24) or ((c.red * 255f).toInt() shl 16) or
        ((c.green * 255f).toInt() shl 8) or (c.blue * 255f).toInt()

@Composable
fun PictureSourceDialog(title: String, onTake: () -> Unit, onPick: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { SuButton(stringResource(R.string.lsu_action_cancel), onDismiss, kind = SuButtonKind.Text) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SuButton(stringResource(R.string.lsu_logo_take), onTake, Modifier.tag("signupSourceTake"), SuButtonKind.Line, height = 48.dp)
                SuButton(stringResource(R.string.lsu_logo_gallery), onPick, Modifier.tag("signupSourceGallery"), SuButtonKind.Line, height = 48.dp)
            }
        },
        containerColor = Color.White,
    )
}
