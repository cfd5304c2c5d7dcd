package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp

private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)

@Composable
fun FileBadgeArt(tag: String) {
    // Matching is exact and case-sensitive, so any other tag, including lowercase "pdf", gets the
    // blue fallback colour.
    val color = when (tag) {
        "XLSX" -> Color(0xFF037465)
        "PDF" -> Color(0xFFE8684A)
        "CSV" -> GREEN
        else -> Color(0xFF1F5FD1)
    }
    SuArt(40.dp, 48.dp, 56f, 64f, offsetX = -8f) { _ -> fileGlyph(tag, color) }
}

@Composable
fun SparkleArt() {
    SuArt(34.dp, 34.dp, 34f, 34f) { m ->
        box(0f, 0f, 34f, 34f, 10f, Color(0xFFFFF1D6))
        val s = m.pulse()
        // The star pulses around its own centre.
        scale(s, Offset(17f, 16.4f)) {
            fill("M17 7l2.6 6.8 6.8 2.6-6.8 2.6L17 25.8l-2.6-6.8-6.8-2.6 6.8-2.6z", AMBER)
        }
    }
}
