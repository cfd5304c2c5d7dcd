/*
 * Renders one cart row with a muted label on the left and the signed rounding amount on the right,
 * formatted with the currency symbol and decimal places read from composition locals. The label
 * may shrink and ellipsize while the amount keeps its full width.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.R

import java.math.BigDecimal

/**
 * A discreet, tabular cart row showing the rounding adjustment: signed
 * with the currency symbol, e.g. "+Rs0.25" or "-Rs0.25".
 */
@Composable
fun CartRoundingRow(
    amount: BigDecimal,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // Zero gets no sign, so -0.25 gives "-" while 0 shows only the symbol and formatted amount.
    val sign = if (amount.signum() > 0) "+" else if (amount.signum() < 0) "-" else ""
    val symbol = LocalCurrencySymbol.current
    val decimals = LocalMoneyDecimalPlaces.current
    // The absolute value is formatted so the sign is placed only before the symbol.
    val text = "$sign$symbol${NumberFormats.money(amount.abs(), decimals)}"
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .automationId("cartRoundingAdjustment"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight with fill = false lets the label take just the space it needs and give way to
        // the amount first.
        Text(
            stringResourceRounding(),
            modifier = Modifier.weight(1f, fill = false),
            style = labelStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // "tnum" requests tabular, fixed-width digits so amounts align between rows.
        Text(
            text,
            style = labelStyle.copy(fontFeatureSettings = "tnum"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

@Composable
private fun stringResourceRounding(): String =
    stringResource(R.string.checkout_rounding_adjustment)
