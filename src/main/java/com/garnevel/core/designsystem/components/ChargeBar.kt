/*
 * Draws a full-width checkout bar whose single row shows the item count, the formatted total and
 * the action label, all in white. The background depends on whether a money font is provided and
 * on `enabled`. The same `enabled` flag also gates the click, so a disabled bar looks and behaves
 * inert.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.theme.cardWhite
import com.garnevel.core.designsystem.theme.forestGreen
import com.garnevel.core.designsystem.theme.slateGrey
import java.math.BigDecimal

/**
 * Full-width "Charge" bar.
 *
 *  - Shows the item count, the current total and the action label.
 *  - When a `LocalMoneyFontFamily` is provided, the enabled background
 *    comes from `LocalMoneyColor`; otherwise the theme's green / grey is used.
 */
@Composable
fun ChargeBar(
    itemCount: Int,
    total: BigDecimal,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    currencySymbol: String = LocalCurrencySymbol.current,
    actionLabel: String = "Charge",
    itemCountLabel: String = if (itemCount == 1) "$itemCount item" else "$itemCount items",
) {
    // Here the font is only tested for null, to choose between the two colour schemes.
    val font = LocalMoneyFontFamily.current
    val baseColor = if (font != null) {
        // The disabled colour here is a fixed constant, not slateGrey.
        if (enabled) LocalMoneyColor.current else Color(0xFF83716F)
    } else {
        // With no money font, the theme colours are used: forestGreen when enabled, slateGrey when
        // disabled.
        if (enabled) forestGreen else slateGrey
    }

    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = baseColor,
    ) {
        // Clickable comes before padding, so the padded area also accepts taps. SpaceBetween pins
        // the count left, the action right and the total between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The default label uses the singular only when the count is exactly 1: 0 gives "0
            // items", 1 gives "1 item" and 3 gives "3 items".
            Text(
                text = itemCountLabel,
                color = cardWhite,
                style = MaterialTheme.typography.titleMedium,
            )
            MoneyText(
                amount = total,
                currencySymbol = currencySymbol,
                color = cardWhite,
                style = MaterialTheme.typography.titleLarge,
            )
            // A chevron is appended, so the default label renders as "Charge ›".
            Text(
                text = "$actionLabel ›",
                color = cardWhite,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
