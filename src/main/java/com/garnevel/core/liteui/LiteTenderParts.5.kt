package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import java.math.BigDecimal

// Amount-due block: the due label, an optional signed rounding adjustment and the total.
@Composable
internal fun LiteAmountDue(balance: BigDecimal, adjust: BigDecimal) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.checkout_amount_due),
            style = MaterialTheme.typography.labelMedium,
            color = LocalLitePalette.current.muted,
            letterSpacing = 1.sp,
        )
        // signum() rather than equals(BigDecimal.ZERO) so a zero at any scale, such as 0.00, still
        // hides the adjustment line.
        if (adjust.signum() != 0) {
            val currency = LocalCurrencySymbol.current
            // The sign is written by hand and money() gets only the magnitude, so an adjust of
            // -0.03 shows "-" followed by money(currency, 0.03).
            Text(
                text = stringResource(com.garnevel.core.posui.R.string.checkout_rounding_adjustment) +
                    ": ${if (adjust.signum() > 0) "+" else "-"}${money(currency, adjust.abs())}",
                style = MaterialTheme.typography.bodySmall,
                color = LocalLitePalette.current.muted,
            )
        }
        // balance is shown as passed in; adjust is never added to it here.
        MoneyText(
            amount = balance,
            style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}
