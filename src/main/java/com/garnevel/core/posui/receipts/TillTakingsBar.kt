/*
 * Renders a till takings card that shows the collected total and transaction count beside or above
 * a row of per-tender chips. TillTakingsBar chooses the layout from the available width and passes
 * the same totals and palette flag to TakingsTotal and TakingsChips. TakingsChips gives each
 * payment row a display label and adds an app-order cash entry when that amount is non-zero. It
 * then merges entries that share a label through foldTakingsChips and draws one TenderChip per
 * result. TenderChip picks its tint from the palette flag first, then from the surface luminance,
 * then from the payment channel's style.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalMoneyColor
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.TillClosurePaymentSummary
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * Bar showing the total collected so far, with a per-payment-type breakdown as compact chips.
 */
@Composable
fun TillTakingsBar(
    totals: TillTotals,
    modifier: Modifier = Modifier,
    /** Palette styling: monospace fonts, money colour, high-contrast chips. */
    palette: Boolean = false,
) {
    // A quiet neutral card carries the breakdown.
    Surface(
        modifier = modifier.fillMaxWidth().automationId("tillTakingsBar"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        tonalElevation = 0.dp,
    ) {
        // BoxWithConstraints exposes maxWidth from the incoming constraints, so the layout choice
        // follows the space the card is given, not the screen size.
        BoxWithConstraints {
            // Below 600dp the total and the payment chips are stacked so the chips get the full
            // width and wrap; wider, they share a row and the chips scroll.
            if (maxWidth < 600.dp) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TakingsTotal(totals, palette = palette)
                    // fillMaxWidth lets the FlowRow wrap against the full card width instead of
                    // the chips' own width.
                    TakingsChips(
                        totals,
                        palette = palette,
                        wrap = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TakingsTotal(totals, palette = palette)
                    // weight(1f) gives the chips only the width left after the total is measured,
                    // so the horizontal scroll below has a bounded viewport.
                    TakingsChips(
                        totals,
                        palette = palette,
                        wrap = false,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** Takings label above the collected total and the transaction count. */
@Composable
private fun TakingsTotal(totals: TillTotals, palette: Boolean) {
    Column {
        Text(
            stringResource(R.string.till_takings_label),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        // Bottom alignment together with the count's 2dp bottom padding keeps the small count text
        // near the foot of the larger amount.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MoneyText(
                amount = totals.totalCollected,
                style = MaterialTheme.typography.titleLarge.let {
                    // In palette mode the monospace font gives every digit the same width, so
                    // amounts keep their width as values change.
                    if (palette) it.copy(fontFamily = FontFamily.Monospace) else it
                },
                color = LocalMoneyColor.current,
                modifier = Modifier.automationId("tillTakingsTotal"),
            )
            // transactionCount is passed twice: the first picks the plural form and the second
            // fills the format argument.
            Text(
                pluralStringResource(R.plurals.till_takings_transactions, totals.transactionCount, totals.transactionCount),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(bottom = 2.dp).automationId("tillTakingsCount"),
            )
        }
    }
}

/** Breakdown row: per-tender chips plus the app-order cash segment, each chip-styled. */
@Composable
private fun TakingsChips(totals: TillTotals, palette: Boolean, wrap: Boolean, modifier: Modifier) {
    // If there is nothing to break down, one text line replaces all chips, and it takes the
    // caller's modifier so it fills the same width or weight slot.
    if (totals.isEmpty) {
        Text(
            stringResource(R.string.till_takings_empty),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            modifier = modifier,
        )
        return
    }
    // One chip per payment row; [foldTakingsChips] fuses duplicate labels by summing amount/count.
    val display = totals.payments.map { p ->
        // Synthetic APP_ORDER_ payments show their dedicated label instead of the raw code.
        val appOrderLabel = if (p.code.startsWith("APP_ORDER_")) {
            // paymentTypeLabel returns a nullable resource id; a null result falls through to the
            // normal label resolution below.
            AppOrderReceipts.paymentTypeLabel(p.name)?.let { stringResource(it) }
        } else null
        // Labels resolve in this order: the app-order label when one is found, then the channel's
        // generic label when both name and code are blank, and otherwise paymentMethodText.
        val label = appOrderLabel ?: if (p.name.isBlank() && p.code.isBlank()) {
            stringResource(styleOf(p.paymentChannel).label)
        } else {
            paymentMethodText(p.code, p.name)
        }
        // source keeps the whole payment row, so the chip can still use its channel for styling
        // and its code or name for the automation id.
        TakingsDisplayChip(label = label, amount = p.amount, source = p)
    } + if (totals.appOrderCash.signum() != 0) {
        // This entry is added only when appOrderCash is non-zero, so negative values show too. Its
        // name reuses the label string, so a payment row that resolves to the same text is merged
        // with it.
        listOf(
            TakingsDisplayChip(
                label = stringResource(R.string.till_takings_app_order_cash),
                amount = totals.appOrderCash,
                source = TillClosurePaymentSummary(
                    name = stringResource(R.string.till_takings_app_order_cash),
                    paymentChannel = PaymentChannel.Cash,
                ),
            ),
        )
    } else {
        emptyList()
    }
    // Fuse rows sharing a label so no two chips show the same text.
    val chips = foldTakingsChips(display)
    // wrap is true only from the narrow, stacked layout.
    if (wrap) {
        FlowRow(
            modifier = modifier.automationId("tillTakingsChips"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The copy replaces the first row's amount with the merged sum, so the chip shows the
            // fused total while keeping the first row's channel and code. The ready label skips
            // TenderChip's own lookup.
            chips.forEach { TenderChip(it.source.copy(amount = it.amount), palette = palette, displayLabel = it.label) }
        }
    } else {
        // Inside the weighted slot, horizontalScroll makes chips that overflow the remaining width
        // reachable by swiping instead of clipped.
        Row(
            modifier = modifier
                .horizontalScroll(rememberScrollState())
                .automationId("tillTakingsChips"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            chips.forEach { TenderChip(it.source.copy(amount = it.amount), palette = palette, displayLabel = it.label) }
        }
    }
}

@Composable
private fun AppOrderCashChip(amount: BigDecimal, palette: Boolean) {
    TenderChip(
        TillClosurePaymentSummary(
            name = stringResource(R.string.till_takings_app_order_cash),
            paymentChannel = PaymentChannel.Cash,
            amount = amount,
        ),
        palette = palette,
    )
}

/**
 * Colour-codes one tender by its payment channel; palette mode uses the money colour on the
 * primary container with a primary border.
 */
@Composable
private fun TenderChip(
    summary: TillClosurePaymentSummary,
    palette: Boolean = false,
    displayLabel: String? = null,
) {
    val style = styleOf(summary.paymentChannel)
    // A surface luminance below 0.5 counts as a dark theme. For example, a luminance of 0.1
    // selects the style's darkTint and a 0.22 fill alpha.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val tint = when {
        // The palette check comes first, so palette mode ignores both the theme and the channel
        // colour.
        palette -> LocalMoneyColor.current
        dark -> style.darkTint
        else -> style.tint
    }
    val shape = MaterialTheme.shapes.small
    // Palette chips use primaryContainer with a 2dp primary border. Other chips fill with the tint
    // at 0.22 alpha on dark or 0.14 on light, with the tint as content colour. The automation id
    // uses the code, or the name when the code is blank.
    Surface(
        shape = shape,
        color = if (palette) MaterialTheme.colorScheme.primaryContainer
        else tint.copy(alpha = if (dark) 0.22f else 0.14f),
        contentColor = tint,
        border = if (palette) BorderStroke(
            2.dp,
            MaterialTheme.colorScheme.primary,
        ) else null,
        modifier = Modifier.automationId("tillTakingsChip-${summary.code.ifBlank { summary.name }}"),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(style.icon, contentDescription = null, modifier = Modifier.size(16.dp))
            // A label passed in by the caller wins. Otherwise the run block repeats the same
            // resolution TakingsChips uses, so a chip built without one gets the same text.
            val rowLabel = displayLabel ?: run {
                val appOrderLabel = if (summary.code.startsWith("APP_ORDER_")) {
                    AppOrderReceipts.paymentTypeLabel(summary.name)?.let { stringResource(it) }
                } else null
                appOrderLabel ?: if (summary.name.isBlank() && summary.code.isBlank()) {
                    stringResource(style.label)
                } else {
                    paymentMethodText(summary.code, summary.name)
                }
            }
            Text(
                rowLabel,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The amount is drawn in the chip's tint, which is the money colour in palette mode.
            MoneyText(
                amount = summary.amount,
                color = tint,
                style = MaterialTheme.typography.labelLarge.let {
                    // In palette mode the chip amount also gets the monospace style, matching the
                    // total.
                    if (palette) it.copy(fontFamily = FontFamily.Monospace) else it
                },
            )
        }
    }
}

/**
 * Fuse rows that resolve to the same display label into a single chip by summing amount/count, so
 * no tender row is hidden and no label repeats. Output order follows first occurrence. The merged
 * count is null if any row of that label has a null count.
 */
internal fun foldTakingsChips(rows: List<TakingsDisplayChip>): List<TakingsDisplayChip> =
    rows.groupBy { it.label }.map { (_, rs) ->
        val first = rs.first()
        // Rows are grouped by exact label text and each group keeps its first row's label and
        // source. For example, "Card" rows of 10.00 with count 2 and 5.50 with count 1 become one
        // chip of 15.50 with count 3. If either count were null, the merged count is null.
        first.copy(
            amount = rs.fold(BigDecimal.ZERO) { acc, r -> acc + r.amount },
            count = if (rs.any { it.count == null }) null else rs.sumOf { it.count!! },
        )
    }
