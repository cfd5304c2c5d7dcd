/*
 * Renders the screen where a cashier enters an opening float before opening the till. The caller
 * owns the typed amount string and handles every key, delete, quick-amount, confirm and back
 * event; this code only formats and shows that state. LiteOpenTillPad picks a two-pane layout when
 * the width is at least 720dp and a single scrolling column otherwise, and both layouts show the
 * same pieces in the same order. While busy is true, the back button, quick chips, pin pad and
 * confirm button are disabled, and the confirm label changes. typedAmountForDisplay groups the
 * whole part of the typed text for display without changing the text the caller stores.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.KIOSK_KEY_GAP
import com.garnevel.core.designsystem.components.KIOSK_KEY_HEIGHT
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.cashier.OpenTillTags

import java.math.BigDecimal
import java.util.Locale

/**
 * Quick float amounts in whole currency units; an entry of 0 gets the no-float label instead of a
 * currency figure.
 */
val DEFAULT_QUICK_FLOATS: List<Int> = listOf(0, 100, 200, 500)

/**
 * Stateless entry screen: amountText comes from the caller and is never edited here. Pin pad
 * presses go out through onKey and onDelete, and a quick chip calls onSetAmount with its amount as
 * plain digits, such as "500".
 */
@Composable
fun LiteOpenTillPad(
    cashierName: String,
    detail: String,
    amountText: String,
    busy: Boolean,
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    onSetAmount: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    tags: OpenTillTags,
    modifier: Modifier = Modifier,
    backLabel: String =
        if (cashierName.isBlank()) {
            // With no cashier name, the default back label names nobody; otherwise it is built
            // from the name.
            stringResource(R.string.cashier_float_back)
        } else {
            stringResource(R.string.cashier_float_not_you, cashierName)
        },
    quickAmounts: List<Int> = DEFAULT_QUICK_FLOATS,
) {
    val currency = LocalCurrencySymbol.current
    // Only the displayed text gets grouping; the raw amountText is still what gets parsed below.
    val display = currency + typedAmountForDisplay(amountText)
    // Null when the typed text is not a valid decimal, such as an empty string; then no quick chip
    // shows as selected.
    val parsed = amountText.toBigDecimalOrNull()

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Two panes at 720dp or wider; narrower screens fall through to the single column
            // below.
            if (maxWidth >= 720.dp) {
                val sidePad = 48.dp
                val verticalPad = if (maxHeight < 600.dp) 24.dp else 40.dp
                // For a 500dp-tall pane, padding is 24dp per side, so 500 - 48 - 68 - 18 leaves
                // 366dp. Three key gaps are taken from that, the rest is split across four rows,
                // and the result is clamped to between 52dp and KIOSK_KEY_HEIGHT.
                val headerSpace = 68.dp
                val amountSpace = 18.dp
                // Three gaps sit between four key rows. coerceIn below needs KIOSK_KEY_HEIGHT to
                // be at least 52dp, since an inverted range throws.
                val keysSpace = KIOSK_KEY_GAP * 3f
                // Fit four key rows into the height left after padding and the other content.
                val keyHeight =
                    (
                        (maxHeight - verticalPad * 2f - headerSpace - amountSpace - keysSpace) /
                            4f
                        )
                        .coerceIn(52.dp, KIOSK_KEY_HEIGHT)
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The left pane scrolls, so a short screen can still reach the amount card and
                    // the quick chips.
                    Column(
                        modifier =
                            Modifier
                                .weight(0.47f)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(start = sidePad, end = sidePad, top = verticalPad, bottom = verticalPad),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        BackButton(busy, onBack, backLabel, tags)
                        Header(cashierName, detail)
                        LiteHeroCard()
                        AmountCard(display, tags)
                        QuickAmountRow(quickAmounts, currency, parsed, busy, onSetAmount)
                    }
                    // The right pane does not scroll; instead keyHeight is sized to fit it, and
                    // its content is centred vertically.
                    Column(
                        modifier =
                            Modifier
                                .weight(0.53f)
                                .fillMaxHeight()
                                .padding(start = 0.dp, end = 32.dp, top = verticalPad, bottom = verticalPad),
                        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Caps the pin pad and confirm button at 460dp so keys do not stretch on
                        // very wide screens.
                        Column(
                            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            LitePinPad(
                                onKey = onKey,
                                onDelete = onDelete,
                                modifier = Modifier.fillMaxWidth(),
                                minimumKeyHeight = keyHeight,
                                enabled = !busy,
                            )
                            ConfirmButton(busy, onConfirm, display, tags)
                        }
                    }
                }
            } else {
                // In the narrow layout everything scrolls in one column, so keys use a fixed 64dp
                // minimum instead of a fitted height.
                Column(
                    modifier =
                        Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    BackButton(busy, onBack, backLabel, tags)
                    Header(cashierName, detail)
                    LiteHeroCard()
                    AmountCard(display, tags)
                    QuickAmountRow(quickAmounts, currency, parsed, busy, onSetAmount)
                    LitePinPad(
                        onKey = onKey,
                        onDelete = onDelete,
                        modifier = Modifier.fillMaxWidth(),
                        minimumKeyHeight = 64.dp,
                        enabled = !busy,
                    )
                    ConfirmButton(busy, onConfirm, display, tags)
                }
            }
        }
    }
}

/**
 * Disabled while busy, so the cashier cannot leave mid-open.
 */
@Composable
private fun BackButton(
    busy: Boolean,
    onBack: () -> Unit,
    backLabel: String,
    tags: OpenTillTags,
) {
    OutlinedButton(
        onClick = onBack,
        modifier = Modifier.height(44.dp).automationId(tags.back),
        enabled = !busy,
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        contentPadding = PaddingValues(start = 10.dp, end = 16.dp),
    ) {
        // No content description: the label text next to the icon already names the action.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(
            backLabel,
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun Header(
    cashierName: String,
    detail: String,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Surface(
            modifier = Modifier.size(56.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // " ana " becomes "A"; a blank name yields an empty string, which ifBlank turns
                // into "#".
                val initial =
                    cashierName.trim().take(1).uppercase(Locale.ROOT).ifBlank { "#" }
                Text(
                    initial,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Column {
            // Blank lines are left out, so the column holds only the texts that exist.
            if (cashierName.isNotBlank()) {
                Text(
                    cashierName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (detail.isNotBlank()) {
                Text(
                    detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Shows the formatted amount on one line; tags.amount lets automation read the shown value.
 */
@Composable
private fun AmountCard(
    display: String,
    tags: OpenTillTags,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.cashier_opening_float),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
            )
            Text(
                display,
                modifier = Modifier.automationId(tags.amount),
                fontSize = 52.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 58.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * One chip per configured amount, wrapped onto new lines when the row runs out of width.
 */
@Composable
private fun QuickAmountRow(
    quickAmounts: List<Int>,
    currency: String,
    parsed: BigDecimal?,
    busy: Boolean,
    onSetAmount: (String) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        quickAmounts.forEach { amount ->
            val isSelected = parsed != null && parsed.compareTo(amount.toBigDecimal()) == 0
            val label =
                if (amount == 0) stringResource(R.string.cashier_no_float) else currency + "%,d".format(Locale.US, amount)
            QuickFloatChip(
                label = label,
                selected = isSelected,
                enabled = !busy,
                tag = "floatQuick-$amount",
                onClick = { onSetAmount(amount.toString()) },
            )
        }
    }
}

/**
 * The weighted action label takes up the spare width, which pushes the amount to the far end of
 * the button.
 */
@Composable
private fun ConfirmButton(
    busy: Boolean,
    onConfirm: () -> Unit,
    display: String,
    tags: OpenTillTags,
) {
    Button(
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth().height(56.dp).automationId(tags.confirm),
        enabled = !busy,
        shape = RoundedCornerShape(28.dp),
        contentPadding = PaddingValues(horizontal = 24.dp),
    ) {
        Text(
            text = stringResource(if (busy) R.string.cashier_opening_till else R.string.cashier_open_till_action),
            modifier = Modifier.weight(1f),
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = display,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/**
 * Selection swaps the border to primary and the fill to primaryContainer; otherwise the chip uses
 * outline and surface colours.
 */
@Composable
private fun QuickFloatChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(52.dp).automationId(tag),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(2.dp, if (selected) colors.primary else colors.outline),
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = if (selected) colors.primaryContainer else colors.surface,
                contentColor = if (selected) colors.onPrimaryContainer else colors.onSurface,
            ),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Examples: "" gives "0", "1234.5" gives "1,234.5", ".5" gives "0.5", and "12." gives "12." with
 * the point kept as typed.
 */
fun typedAmountForDisplay(typed: String): String {
    if (typed.isEmpty()) return "0"
    // limit = 2 splits on the first point only, so any later points stay in the fraction text
    // unchanged.
    val parts = typed.split('.', limit = 2)
    val whole = parts[0]
    // A whole part that is not an integer is shown as typed; an empty whole part, as in ".5",
    // becomes "0".
    val grouped = whole.toBigIntegerOrNull()?.let { "%,d".format(Locale.US, it) } ?: whole.ifEmpty { "0" }
    // The fraction is appended as typed, with no grouping, padding or rounding.
    return if (parts.size > 1) "$grouped.${parts[1]}" else grouped
}
