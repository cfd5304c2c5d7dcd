/*
 * Shows a note about the remaining laters count, choosing one of three looks from that count and
 * the reminder flag. UpdateLatersNote picks the case. The two lowest counts go to
 * UpdateLatersWarning, an amber bordered card with a title and a body, and higher counts become
 * one line of plural text. UpdateLatersWarning draws its leading glyph with UpdateWarningIcon, a
 * canvas that strokes a triangle with a bar and a dot inside it.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.appupdate.R

@Composable
fun UpdateLatersNote(
    reminder: Boolean,
    latersLeft: Int,
    appName: String,
    modifier: Modifier = Modifier,
) {
    // Branch order matters: the zero-or-below check runs before the reminder check. So
    // reminder=false with latersLeft=0 still shows the warning, while reminder=false with
    // latersLeft=3 shows nothing.
    when {
        latersLeft <= 0 -> UpdateLatersWarning(
            title = stringResource(R.string.appupdate_reminder_none_left_title),
            body = stringResource(R.string.appupdate_reminder_none_left_body),
            modifier = modifier,
        )

        // Nothing is shown while reminders are off and laters remain.
        !reminder -> Unit
        // Reached only with reminders on and latersLeft of at least 1. Exactly 1 gets the warning
        // with appName filled into the body. A count of 2 or more falls to the plural text, where
        // latersLeft is passed both as the quantity and as the format argument, so 3 picks the
        // plural form and also prints 3.
        latersLeft == 1 -> UpdateLatersWarning(
            title = stringResource(R.string.appupdate_reminder_last_title),
            body = stringResource(R.string.appupdate_reminder_last_body, appName),
            modifier = modifier,
        )

        else -> Text(
            modifier = modifier.updateTestTag("updateLatersNote"),
            text = pluralStringResource(
                R.plurals.appupdate_reminder_laters_left,
                latersLeft,
                latersLeft,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun UpdateLatersWarning(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // The card fills the width it is given, unlike the plain text branch, which keeps its own
    // width.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .updateTestTag("updateLatersWarning"),
        shape = RoundedCornerShape(14.dp),
        color = KhaiDUpdateColors.amberContainer,
        contentColor = KhaiDUpdateColors.ink,
        border = BorderStroke(1.dp, KhaiDUpdateColors.amberBorder),
    ) {
        // Top alignment keeps the icon beside the title's first line when the body wraps onto
        // several lines.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            UpdateWarningIcon(
                color = KhaiDUpdateColors.amberText,
                size = 22.dp,
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only the body overrides its color; the title inherits the Surface contentColor.
                Text(
                    text = body,
                    color = KhaiDUpdateColors.slate,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun UpdateWarningIcon(
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // remember keyed on color rebuilds the draw lambda only when color changes. Size is read from
    // the DrawScope on each draw, so a resized canvas still draws at the right scale.
    Canvas(
        modifier = modifier.size(size),
        onDraw = remember<DrawScope.() -> Unit>(color) {
            {
                // Geometry is laid out on a 24x24 grid and scaled to the canvas width.
                val scale = this.size.width / 24f
                // The stroke width stays at 2.dp whatever the scale, so lines do not thin as the
                // icon shrinks. At 22.dp and density 2 the canvas is 44px wide, scale is about
                // 1.83, and strokes are 4px.
                val stroke = Stroke(
                    width = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                // A closed triangle with its apex at (12, 3.5) and its base along y = 20.5 from x
                // 2.5 to 21.5, in grid units.
                val path = Path().apply {
                    moveTo(12f * scale, 3.5f * scale)
                    lineTo(2.5f * scale, 20.5f * scale)
                    lineTo(21.5f * scale, 20.5f * scale)
                    close()
                }
                drawPath(path = path, color = color, style = stroke)
                drawLine(
                    color = color,
                    start = Offset(12f * scale, 9.5f * scale),
                    end = Offset(12f * scale, 13.5f * scale),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
                // The segment is only 0.01 units long, so its round caps make it render as a dot
                // of stroke width below the bar.
                drawLine(
                    color = color,
                    start = Offset(12f * scale, 17f * scale),
                    end = Offset(12f * scale, 17.01f * scale),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
            }
        },
    )
}
