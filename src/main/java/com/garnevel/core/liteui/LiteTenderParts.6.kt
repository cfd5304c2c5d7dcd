package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import java.math.BigDecimal

@Composable
fun LiteCashTender(
    amountText: String,
    tendered: BigDecimal,
    change: BigDecimal,
    finalTotal: BigDecimal,
    quickTenderValues: List<BigDecimal>,
    onQuickTender: (BigDecimal) -> Unit,
) {
    val currencySymbol = LocalCurrencySymbol.current
    // Cash received read-out + live change, then the quick-tender chips.
    // String resources must be read in @Composable context.
    val exactLabel = stringResource(R.string.checkout_exact)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.checkout_cash_received), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            // An empty entry shows a dash, not a formatted amount, so a blank field never reads as
            // a zero tender.
            Text(
                if (amountText.isEmpty()) "—" else money(currencySymbol, tendered),
                color = LocalLitePalette.current.primaryDark, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(stringResource(R.string.checkout_change), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            MoneyText(
                change,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
    // Exact-change first, then the suggested quick-cash amounts.
    val chips = buildList<Pair<String, BigDecimal>> {
        // The exact chip tenders finalTotal and always comes first, even when quickTenderValues is
        // empty.
        add(exactLabel to finalTotal)
        for (q in quickTenderValues) add(money(currencySymbol, q) to q)
    }
    // The exact chip is recognised by its label matching exactLabel; other chips are tagged
    // "tender-" plus their formatted amount, so repeated quick values give repeated tags.
    LiteQuickTenderChips(
        chips = chips, onTender = onQuickTender,
        testTag = { label -> if (label == exactLabel) "btnPayExact" else "tender-$label" },
    )
}
