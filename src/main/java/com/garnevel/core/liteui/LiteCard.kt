/*
 * Lite UI building blocks: a content card, a gradient hero card, a selectable chip and a count
 * badge. Each reads its colours from LocalLitePalette at composition time and shares no other
 * state, so a palette provided higher up recolours all of them together. Text styles come from
 * LiteType or the Material defaults.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.R as PosR

/** The lite content card: white, edged in the palette's edge colour, holding a padded column. */
@Composable
fun LiteCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Surface applies both the shape clip and the border, and fillMaxWidth comes after the
    // caller's modifier, so the card fills whatever width that modifier leaves it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        border = BorderStroke(1.dp, LocalLitePalette.current.edge),
    ) {
        // Padding is applied inside the Surface, so the border and rounded shape stay at the outer
        // edge, and children get an 8dp gap between them.
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * The palette's hero card: a heroTop-to-primary wash with white text. By default it explains the
 * opening float to the cashier counting it.
 */
@Composable
fun LiteHeroCard(
    modifier: Modifier = Modifier,
    text: String = stringResource(PosR.string.cashier_float_explained),
) {
    val palette = LocalLitePalette.current
    // Modifier order matters here: clip comes before background so the gradient takes the 18dp
    // corners, and padding comes after background so the wash also covers the padded area around
    // the text.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(listOf(palette.heroTop, palette.primary)))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        color = Color.White,
        style = LiteType.sub,
    )
}

/** A pill chip in the palette's colours; [content] is its label. */
@Composable
fun LiteChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val p = LocalLitePalette.current
    // Only the selected container and label colours are overridden; unselected colours come from
    // FilterChipDefaults. RoundedCornerShape(50) means 50 percent corners, so the chip is a full
    // pill at any height.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = content,
        modifier = modifier,
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = p.light2,
            selectedLabelColor = p.primaryDark,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = p.edge,
            selectedBorderColor = p.primary,
        ),
    )
}

/** A count badge for a tab icon, capped at "9+" like the online tab badge. */
@Composable
fun LiteCountBadge(count: Int) {
    Badge(containerColor = LocalLitePalette.current.primary, contentColor = Color.White) {
        // When badgeText returns null, orEmpty turns it into empty text, and the badge is still
        // drawn, just with no label.
        Text(LiteOnlineOrders.badgeText(count).orEmpty(), fontWeight = FontWeight.Bold)
    }
}
