package com.garnevel.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.theme.TileColors
import com.garnevel.core.designsystem.theme.moneyTextStyle
import com.garnevel.core.designsystem.theme.cardWhite
import com.garnevel.core.designsystem.theme.tileHairline
import com.garnevel.core.designsystem.theme.inkBlack
import com.garnevel.core.designsystem.theme.forestGreen
import com.garnevel.core.designsystem.theme.forestGreenDark

import java.math.BigDecimal

/**
 * Product tile. Shows the name, the price and (when the variant has a
 * [color]) a small swatch dot at the end of the price row.
 *
 * A coloured variant tints the tile ground and its hairline edge from that
 * colour. When the variant has no colour (or a white one) the tile is plain
 * white with the default hairline.
 */
@Composable
fun ProductTile(
    name: String,
    price: BigDecimal?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    currencySymbol: String = LocalCurrencySymbol.current,
    color: String? = null,
) {
    // Parse the variant colour once; a white variant counts as no colour.
    val base = remember(color) { TileColors.parse(color)?.takeIf { it != cardWhite } }
    // Fixed 72dp height. At font scale 1 the content needs 68: two name lines at 17sp (34), the
    // price row at 18sp, and 16dp of vertical padding.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp),
        shape = MaterialTheme.shapes.medium,
        color = base?.let { TileColors.tintGround(it) } ?: cardWhite,
        border = BorderStroke(1.dp, base?.let { TileColors.tintEdge(it) } ?: tileHairline),
    ) {
        // SpaceBetween pins the name to the top and the price row to the bottom, so a one-line
        // name leaves the gap in the middle.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Two lines at most, so the name stays within the 72dp height budget.
            Text(
                text = name,
                style = NameStyle,
                color = inkBlack,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted slot takes whatever width the 6dp gap and the 10dp dot leave, so
                // the price auto-sizes against that. It stays in place without a price, keeping
                // the dot at the end.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // A null price draws nothing rather than a zero amount.
                    price?.let {
                        // With a single line, a long amount steps down from 14sp to 10sp in 0.5sp
                        // steps (at most 9 sizes) instead of wrapping.
                        BasicText(
                            text = currencySymbol + NumberFormats.money(
                                it,
                                LocalMoneyDecimalPlaces.current,
                            ),
                            // A custom money font brings its own colour; otherwise the darker
                            // forest green goes on a tinted tile, plain forest green on a white one.
                            style = PriceStyle.copy(
                                color = if (LocalMoneyFontFamily.current != null) LocalMoneyColor.current
                                    else if (base == null) forestGreen else forestGreenDark,
                                fontFamily = LocalMoneyFontFamily.current
                                    ?: PriceStyle.fontFamily,
                            ),
                            maxLines = 1,
                            autoSize = TextAutoSize.StepBased(
                                minFontSize = 10.sp,
                                maxFontSize = 14.sp,
                                stepSize = 0.5.sp,
                            ),
                        )
                    }
                }
                // Accent dot on every coloured tile, shown even without a price.
                base?.let {
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(it, CircleShape)
                            .border(1.dp, DotHairline, CircleShape),
                    )
                }
            }
        }
    }
}

// Fixed text styles; the price shrinks between 14sp and 10sp to fit instead.
private val NameStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
/**
 * Its font family is the fallback when no custom money font is provided.
 */
private val PriceStyle = moneyTextStyle.copy(fontSize = 14.sp, lineHeight = 18.sp)
/**
 * The 0x2E alpha makes the edge translucent, so a dot close in colour to the tinted ground still
 * shows its outline.
 */
private val DotHairline = Color(0x2E14201B)
