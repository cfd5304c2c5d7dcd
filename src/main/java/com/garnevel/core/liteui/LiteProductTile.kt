package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.theme.cardWhite
import com.garnevel.core.designsystem.theme.inkBlack
import com.garnevel.core.designsystem.theme.TileColors
import com.garnevel.core.designsystem.theme.moneyTextStyle

import java.math.BigDecimal

/**
 * Compact product tile for the Lite theme, 72 dp tall.
 *
 * Layout:
 *   - top row: the product name (up to two lines, ellipsized) and, when the cart
 *     quantity is above zero, a badge with that quantity
 *   - bottom row: the price (when known) on the left and an optional color-swatch
 *     dot on the right
 *
 * Long-press is routed through [LocalTileLongClick] when one is provided.
 *
 * Two visual states:
 *   - **Unselected** — `cardWhite` body, `LitePalette.edge` border.
 *   - **Selected** — `LitePalette.light2` body, `LitePalette.primary` border.
 * The color swatch stays in both states.
 */

/**
 * Alternate tile action handler — invoked on long-press alongside the normal `onClick`.
 *
 * Defaults to `null` (no long-press action).
 */
val LocalTileLongClick = staticCompositionLocalOf<(() -> Unit)?> { null }

// Name and price text styles; the price builds on the shared money style.
private val NameStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
/**
 * Its 14 sp size matches the top of the price's autosize range, so a price that fits is drawn at
 * this size.
 */
private val PriceStyle = moneyTextStyle.copy(fontSize = 14.sp, lineHeight = 18.sp)

// Hairline around the color-swatch dot.
private val DotHairline = Color(0x2E14201B)

/**
 * `quantityInCart` drives the badge in the top row:
 *   - above zero → the quantity is shown (trailing zeros stripped, e.g. `3` or `2.5`).
 *   - zero or below → no badge.
 *
 * `price`, when non-null, is shown in the bottom-left as the currency symbol followed
 * by the formatted amount.
 */
@Composable
fun LiteProductTile(
    name: String,
    price: BigDecimal?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    currencySymbol: String = LocalCurrencySymbol.current,
    color: String? = null,
    selected: Boolean = false,
    /**
     * Quantity of this product currently in the cart. Defaults to `ZERO`, which shows
     * no badge.
     */
    quantityInCart: BigDecimal = BigDecimal.ZERO,
) {
    // A swatch that parses to the card's own white is dropped, since it would be invisible.
    val swatch = remember(color) {
        // Keyed on color, so the string is parsed again only when it changes, not on every
        // recomposition.
        TileColors.parse(color).takeIf { it != cardWhite }
    }
    // When no handler is provided this is null, and combinedClickable then sets up no long-press
    // action.
    val longClick = LocalTileLongClick.current
    // The 2 dp border is drawn in both states, so toggling selection changes only colors and never
    // shifts the content.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .combinedClickable(onLongClick = longClick, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) LocalLitePalette.current.light2 else cardWhite,
        border = BorderStroke(2.dp, if (selected) LocalLitePalette.current.primary else LocalLitePalette.current.edge),
    ) {
        // SpaceBetween pins the name row to the top and the price row to the bottom of the 56 dp
        // left after padding (72 - 2 × 8).
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // The name takes weight 1, so the badge keeps its full width and the name wraps or
            // ellipsizes in what remains.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The cap of 2 lines keeps a long name from shoving the quantity badge
                // off the tile.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    style = NameStyle,
                    color = inkBlack,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Quantity badge, only while the product is in the cart.
                if (quantityInCart > BigDecimal.ZERO) {
                    Badge(containerColor = LocalLitePalette.current.primary) {
                        // compareTo above treats 0.00 as zero. toPlainString avoids exponent form:
                        // 100 stripped becomes 1E+2 but prints as "100".
                        Text(text = quantityInCart.stripTrailingZeros().toPlainString())
                    }
                }
            }
            // Bottom row: price on the left (weight 1 so it claims the remaining width),
            // optional tiny color-swatch dot on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted box stays even when the price is null, keeping the swatch dot on
                // the right edge.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Price in primaryDark monospace, autosized between 10 and 14 sp so it
                    // fits on one line.
                    if (price != null) {
                        // Steps run 14, 13.5, … 10 sp. A price still too wide at 10 sp is clipped,
                        // since no ellipsis is set.
                        BasicText(
                            text = "$currencySymbol${NumberFormats.money(price, LocalMoneyDecimalPlaces.current)}",
                            style = PriceStyle.copy(
                                color = LocalLitePalette.current.primaryDark,
                                fontFamily = FontFamily.Monospace,
                            ),
                            maxLines = 1,
                            autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 14.sp, stepSize = 0.5.sp),
                        )
                    }
                }
                // Null both when no color parses and when it parses to cardWhite.
                if (swatch != null) {
                    // The border comes after the background so the hairline draws over the fill's
                    // edge, keeping pale swatches visible on the white body.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(swatch, CircleShape)
                            .border(1.dp, DotHairline, CircleShape),
                    )
                }
            }
        }
    }
}
