package com.garnevel.core.setupui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)

@Composable
private fun SetupHero(
    modifier: Modifier,
    illustration: SetupIllustration = SetupIllustration.Setup,
    accent: Color = FullTeal,
    overlay: Color? = null,
) {
    // Background gradient depends on the illustration kind.
    val gradient = when (illustration) {
        // Illustrations other than Setup and Paired take the else branch, whose two stops are the
        // same colour, so that hero gets a flat fill.
        SetupIllustration.Setup -> listOf(Color(0xFF00A887), Color(0xFF006958))
        SetupIllustration.Paired -> listOf(Color(0xFFF2A93B), Color(0xFFC44936))
        else -> listOf(Color(0xFFF9E3E3), Color(0xFFF9E3E3))
    }
    // background comes before padding in the chain, so the gradient also fills the 28dp padding
    // around the illustration.
    Box(
        modifier = modifier
            .background(Brush.verticalGradient(gradient))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width follows the hero, but height is capped so the illustration never grows past 380dp.
        FullSetupIllustration(
            illustration,
            Modifier
                .fillMaxWidth()
                .heightIn(max = 380.dp),
            accent,
            overlay,
        )
    }
}

/** Informational or error banner with a bold title and a body text. */
@Composable
fun FullSetupBanner(
    title: String,
    body: String,
    error: Boolean = false,
) {
    // fg tints only the icon and the title. The body stays FullInk in both modes.
    val fg = if (error) Color(0xFFA32424) else Color(0xFF754600)
    val bg = if (error) Color(0xFFFFE7E5) else Color(0xFFFFF0CC)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = bg,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative. Its contentDescription is null, so screen readers skip
                // it and rely on the title text.
                Icon(
                    imageVector = if (error) Icons.Filled.Cancel else Icons.Filled.WarningAmber,
                    contentDescription = null,
                    tint = fg,
                )
                Text(title, color = fg, fontWeight = FontWeight.Bold)
            }
            Text(
                body,
                color = FullInk,
            )
        }
    }
}
