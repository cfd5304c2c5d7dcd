/*
 * Shows a confirm-or-recount dialog for a drawer count that is out. The sign of shortOver picks
 * the short or over wording for the title and the amount line. The amount is shown without its
 * sign, next to the tolerance. The confirm button calls onConfirm; the recount button and any
 * outside dismissal both call onDismiss.
 */
package com.garnevel.core.posui.till

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog as RxAlertDialog
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * Confirmation shown before closing a drawer whose count is out by more than the variance
 * tolerance. [onConfirm] closes anyway; [onDismiss] goes back to recount.
 */
@Composable
fun CashVarianceConfirmDialog(
    shortOver: BigDecimal,
    tolerance: BigDecimal,
    currencySymbol: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only a negative value counts as short, so zero takes the over strings.
    val short = shortOver.signum() < 0
    RxAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.automationId("btnVarianceCloseAnyway"), content = closeAnywayLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.automationId("btnVarianceRecount"), content = recountLabel)
        },
        title = {
            Text(
                stringResource(
                    if (short) R.string.till_variance_confirm_title_short
                    else R.string.till_variance_confirm_title_over,
                ),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // abs() drops the sign because the short/over wording already gives the direction;
                // e.g. shortOver -1234.5 with symbol "$" gives "$1,234.50".
                val amt = "$currencySymbol${shortOver.abs().money()}"
                Text(
                    stringResource(
                        if (short) R.string.till_variance_confirm_amount_short
                        else R.string.till_variance_confirm_amount_over,
                        amt,
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The tolerance uses the same symbol prefix and two-decimal grouping as the
                // amount, so the two figures read alike.
                Text(
                    stringResource(R.string.till_variance_confirm_tolerance, "$currencySymbol${tolerance.money()}"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(stringResource(R.string.till_variance_confirm_body), style = MaterialTheme.typography.bodyMedium)
            }
        },
    )
}

/**
 * "%,.2f" adds grouping and rounds to two decimals in the default locale; e.g. 1234.567 becomes
 * "1,234.57" in an English locale.
 */
private fun BigDecimal.money(): String = "%,.2f".format(this)
