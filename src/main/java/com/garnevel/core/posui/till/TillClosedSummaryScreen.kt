/*
 * Shows the screen that follows a till closure. It has a confirmation header and a card that
 * compares counted with expected cash and gives the difference. The card also lists sales,
 * refunds, per-payment-method totals and the transaction count, and a full-width done button sits
 * below it. The content column fills the height left over by the button and scrolls inside that
 * space, so the button stays at the bottom. The system back action and the button both call
 * onDone, so the caller owns every exit from this screen.
 */
package com.garnevel.core.posui.till

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.LocalMoneyColor
import com.garnevel.core.designsystem.components.LocalMoneyFontFamily
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.paymentMethodText

@Composable
fun TillClosedSummaryScreen(
    summary: TillClosureSummary,
    currencySymbol: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Routes system back to onDone instead of the default back handling, giving the same exit path
    // as the button.
    BackHandler { onDone() }
    val colorScheme = MaterialTheme.colorScheme
    // The value is read once because it drives both the difference text and the error coloring
    // below.
    val shortOver = summary.cashShortOver

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The weight(1f) makes this column take only the height left after the button, and it
        // scrolls within that space. A long payment breakdown therefore scrolls instead of pushing
        // the button off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(colorScheme.primary, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        tint = colorScheme.onPrimary
                    )
                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.till_closed_title),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // The till number line appears only when the number is non-blank, so an empty
                    // or whitespace-only number leaves just the title.
                    if (summary.till.no.isNotBlank()) {
                        Text(
                            text = stringResource(R.string.till_closed_till_no, summary.till.no),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().automationId("tillClosedSummary"),
                shape = MaterialTheme.shapes.medium,
                color = colorScheme.surfaceVariant
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The counted amount comes from the till's endingCash, and the expected amount
                    // comes from the summary. The difference row below shows cashShortOver as
                    // given and does not recompute it from these two values.
                    SummaryRow(stringResource(R.string.till_blind_counted),
                        formatTillMoney(summary.till.endingCash, currencySymbol),
                        valueModifier = Modifier.automationId("tillClosedCounted"))
                    SummaryRow(stringResource(R.string.till_blind_expected),
                        formatTillMoney(summary.expectedCash, currencySymbol),
                        valueModifier = Modifier.automationId("tillClosedExpected"))
                    // A negative difference, such as -5.00, is drawn in the error color, while
                    // zero or a positive difference stays onSurface. A money font family from
                    // SummaryRow's locals overrides this color.
                    SummaryRow(
                        stringResource(R.string.till_blind_difference),
                        formatTillMoney(shortOver, currencySymbol),
                        valueColor = if (shortOver.signum() < 0) colorScheme.error else colorScheme.onSurface,
                        bold = true,
                        valueModifier = Modifier.automationId("tillShortOver"))
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = colorScheme.outlineVariant)
                    SummaryRow(stringResource(R.string.till_closed_total_sales),
                        formatTillMoney(summary.netSales, currencySymbol),
                        bold = true,
                        valueModifier = Modifier.automationId("tillClosedTotalSales"))
                    // The refunds row appears when there is at least one refund or the refund
                    // amount is positive. A count of 0 with an amount of 0 hides it, and so does a
                    // count of 0 with a negative amount.
                    if (summary.refundCount > 0 || summary.totalRefundAmount.signum() > 0) {
                        // The abs().negate() step always shows refunds as non-positive, so an
                        // amount of 12.50 and an amount of -12.50 both display as -12.50.
                        SummaryRow(stringResource(R.string.till_closed_refunds),
                            formatTillMoney(summary.totalRefundAmount.abs().negate(), currencySymbol),
                            valueColor = colorScheme.error)
                    }
                    // Adds one row per breakdown entry, in list order, with labels built from each
                    // entry's code and name. An empty breakdown adds no rows.
                    summary.paymentBreakdown.forEach { row ->
                        SummaryRow(paymentMethodText(row.code, row.name), formatTillMoney(row.amount, currencySymbol))
                    }
                    // The transaction count is shown as a plain integer and does not go through
                    // the money formatting.
                    SummaryRow(stringResource(R.string.till_closed_transactions),
                        summary.totalTransactions.toString())
                }
            }
        }
        // The button sits outside the scrolling column, so it stays visible at a fixed 56dp height
        // whatever the card's length.
        Button(onClick = onDone,
            modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnCloseDone"),
            content = closedOkLabel,
        )
    }
}

/**
 * Lays out the label at the start and the value at the end of a full-width row. The label is
 * always muted and is bold only when bold is true, while the value is always bold titleLarge. The
 * valueColor default is resolved from the theme at each call.
 */
@Composable
private fun SummaryRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onSurface, bold: Boolean = false, valueModifier: Modifier = Modifier) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, style = MaterialTheme.typography.titleMedium,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A provided money font family also brings its own money color.
        Text(text = value, style = MaterialTheme.typography.titleLarge,
            fontFamily = LocalMoneyFontFamily.current, fontWeight = FontWeight.Bold,
            color = if (LocalMoneyFontFamily.current != null) LocalMoneyColor.current else valueColor, modifier = valueModifier)
    }
}
