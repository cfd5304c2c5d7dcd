package com.garnevel.core.setupui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)

// One box per character of the code, with an outer box that wraps the inner content.
@Composable
private fun FullSetupCodeCells(cells: Boolean, error: Boolean, code: String, content: @Composable () -> Unit) {
    // With cells on, this outer box takes the Row's size. The overlay below uses
    // `matchParentSize`, so it covers the cells without making the box larger.
    Box(Modifier, Alignment.TopStart) {
        if (cells) {
            // Six boxes with a dash before the fourth.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (i in 0 until 6) {
                    // The dash has its own fixed width. The six weighted cells share whatever
                    // width is left after the dash and spacing.
                    if (i == 3) Text("-", color = FullInk, fontSize = 24.sp)
                    Surface(
                        modifier = Modifier.weight(1f).height(60.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                        border = BorderStroke(
                            2.dp,
                            when {
                                error -> MaterialTheme.colorScheme.error
                                // An error colours every cell's border, filled or not. Otherwise
                                // the first `code.length` cells are teal. An empty code leaves all
                                // six grey.
                                i < code.length -> FullTeal
                                else -> Color(0xFFC9D8D3)
                            },
                        ),
                    ) {
                        Box(Modifier, Alignment.Center) {
                            // Positions past the end of the code stay blank. Characters after the
                            // sixth are never shown.
                            Text(
                                code.getOrNull(i)?.toString() ?: "",
                                color = FullInk,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
        // The inner content is drawn over the cells.
        Box(
            if (cells) Modifier.matchParentSize().padding(12.dp)
            else Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .clip(RoundedCornerShape(10.dp)).background(Color.White).padding(10.dp),
            Alignment.TopStart,
        ) { content() }
    }
}

@Composable private fun FullSpinner() { CircularProgressIndicator(color = FullTeal, strokeWidth = 3.dp, modifier = Modifier.size(30.dp)) }

@Composable private fun HardwareId(onCopy: () -> Unit) {
    val id by remember {
        kotlinx.coroutines.flow.flow {
            // Emits right away and then every 3 seconds, so a change in the hardware id shows up
            // within about 3 seconds. The `remember` keeps one polling flow across recompositions
            // instead of restarting it each time, and collection stops when this composable leaves
            // the composition.
            while (true) { emit(DeviceIdentity.stableHardwareId()); kotlinx.coroutines.delay(3000) }
        }
    }.collectAsState(DeviceIdentity.stableHardwareId())
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(id, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = FullSlate)
        Text(
            "Copy", color = FullTeal, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White)
                .border(1.dp, Color(0xFFCFDAD3), RoundedCornerShape(8.dp))
                .clickable(onClick = onCopy).padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

@Composable private fun FullFooter() {
    Text(
        "Need help? Reach us on WhatsApp.",
        color = FullSlate, fontSize = 12.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

/** Grid lines and soft glows behind the screen. */
@Composable
private fun FullBackground() {
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.matchParentSize()) {
            val sp = 30.dp.toPx(); val col = Color(0xFF9FB2BC).copy(alpha = 0.12f)
            val cirrus = Brush.radialGradient(listOf(FullNavy.copy(alpha = 0.20f), Color.Transparent))
            drawCircle(cirrus, radius = size.width * 0.85f, center = Offset(size.width * 0.1f, size.height * 0.08f))
            drawCircle(cirrus, radius = size.width * 0.7f, center = Offset(size.width * 0.95f, size.height * 0.95f))
            var x = sp
            // Vertical lines every 30dp across the middle band, 28% to 72% of the height. With a
            // 1080px width and 90px spacing, lines fall at 89, 179, … 989, which makes 11 lines,
            // none at the left edge.
            while (x < size.width) { drawLine(col, Offset(x - 1f, size.height * 0.28f), Offset(x - 1f, size.height * 0.72f)); x += sp }
        }
        // Offset moves only the drawing, not the layout, so this glow spills past the top-left
        // corner.
        Canvas(Modifier.size(460.dp).offset((-90).dp, (-120).dp)) {
            drawCircle(Brush.radialGradient(listOf(FullTeal.copy(alpha = 0.18f), Color.Transparent)))
        }
        Canvas(Modifier.size(400.dp).align(Alignment.CenterEnd).offset(90.dp, 110.dp)) {
            drawCircle(Brush.radialGradient(listOf(FullNavy.copy(alpha = 0.18f), Color.Transparent)))
        }
    }
}

@Composable
private fun FullStepDots(active: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only index `active` is teal. Any value outside 0..2 leaves all three dots grey.
        repeat(3) { i ->
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (i == active) FullTeal else Color(0xFFCFDAD3)))
        }
    }
}
