/*
 * Shows the opening-float entry screen; it holds no state of its own, because the caller owns
 * amountText and receives every edit through onKey, onDelete and onSetAmount. The screen is built
 * from small composable lambdas: identity, headline, preset chips, back button, keypad and confirm
 * button. They are placed into a two-pane or single-column layout depending on the width available
 * to this composable. typedAmountForDisplay formats the raw typed text for both the headline and
 * the confirm button. The parsed amount decides which preset chip is highlighted, and busy
 * disables every input and swaps the confirm label.
 */
package com.garnevel.core.posui.cashier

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
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.KIOSK_KEY_GAP
import com.garnevel.core.designsystem.components.KIOSK_KEY_HEIGHT
import com.garnevel.core.designsystem.components.KioskCorner
import com.garnevel.core.designsystem.components.KioskKeypad
import com.garnevel.core.designsystem.components.KioskKeypadTags
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.util.Locale

/**
 * Full-screen kiosk keypad where a cashier enters the opening float for the till.
 *
 * Screens at least 720dp wide get two panes (identity, amount and preset chips on the left,
 * keypad and confirm button on the right); narrower screens get one scrolling column.
 */
@Composable
fun OpenTillPad(
    cashierName: String,
    /** Secondary line shown under the cashier's name. */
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
    /** Back-button label; defaults to the "not you" prompt, or a plain back label when the name is blank. */
    backLabel: String = if (cashierName.isBlank()) stringResource(R.string.cashier_float_back)
        else stringResource(R.string.cashier_float_not_you, cashierName),
    quickAmounts: List<Int> = DEFAULT_QUICK_FLOATS,
) {
    // The symbol comes from the composition local and is prefixed with no space, so the amount
    // reads as symbol plus grouped number.
    val currency = LocalCurrencySymbol.current
    // Computed once and reused in both the headline and the confirm button, so the two always
    // match; for example "1234.5" becomes the symbol followed by "1,234.5".
    val shownAmount = currency + typedAmountForDisplay(amountText)
    // Null when the typed text is empty or not a number (such as "" or "."), and in that case no
    // preset chip is highlighted.
    val typedAmount = amountText.toBigDecimalOrNull()

    // Avatar + "signed-in-as" summary.
    val identity: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Primary avatar with the cashier's initial.
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, modifier = Modifier.size(56.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    // Trims the name, takes its first character and upper-cases it, so "  ana"
                    // shows "A"; a blank name falls back to "#".
                    Text(
                        text = cashierName.trim().take(1).uppercase().ifBlank { "#" },
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 22.sp,
                    )
                }
            }
            Column {
                // Each text line is dropped when blank, so a blank name leaves only the detail
                // line beside the avatar.
                if (cashierName.isNotBlank()) {
                    Text(
                        text = cashierName,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The detail line is single-line with the default overflow, so long text is
                // clipped rather than wrapped.
                if (detail.isNotBlank()) {
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }

    val divider: @Composable () -> Unit = {
        HorizontalDivider()
    }

    // "OPENING FLOAT" label + the big primary-bordered amount.
    val headline: @Composable () -> Unit = {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(R.string.cashier_opening_float),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp,
                )
                // This text is tagged with tags.amount for automation and limited to one line, so
                // very long amounts are cut off instead of growing the box.
                Text(
                    text = shownAmount,
                    fontSize = 52.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 58.sp,
                    maxLines = 1,
                    modifier = Modifier.automationId(tags.amount),
                )
            }
        }
    }

    // Preset float chips.
    val chips: @Composable () -> Unit = {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Chips follow the order of quickAmounts and keep that order when FlowRow wraps them
            // onto new lines.
            quickAmounts.forEach { amt ->
                val selected = typedAmount != null && typedAmount.compareTo(BigDecimal(amt)) == 0
                // Zero uses the "no float" string; other presets are grouped with Locale.US
                // whatever the device locale, so 1000 shows the symbol followed by "1,000".
                val label = if (amt == 0) stringResource(R.string.cashier_no_float)
                    else currency + String.format(Locale.US, "%,d", amt)
                // The tag reads like "floatQuick-500", and the click passes the plain integer
                // string "500" rather than the grouped label.
                QuickFloatChip(label, selected, !busy, "floatQuick-$amt") { onSetAmount(amt.toString()) }
            }
        }
    }

    // Back button.
    val back: @Composable () -> Unit = {
        OutlinedButton(
            onClick = onBack,
            enabled = !busy,
            shape = RoundedCornerShape(22.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            contentPadding = PaddingValues(start = 10.dp, end = 16.dp),
            modifier = Modifier
                .height(44.dp)
                .automationId(tags.back),
        ) {
            // The icon has no content description because the label next to it already says what
            // the button does.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(
                text = backLabel,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }

    // Custom kiosk keypad.
    val keypad: @Composable (keyHeight: Dp) -> Unit = { keyHeight ->
        KioskKeypad(
            onDigit = onKey,
            onBackspace = onDelete,
            backspaceDescription = stringResource(R.string.cashier_delete_digit),
            modifier = Modifier.fillMaxWidth(),
            corner = KioskCorner.Dot,
            cornerDescription = stringResource(R.string.cashier_decimal_point),
            onCorner = { onKey(".") },
            enabled = !busy,
            canErase = amountText.isNotEmpty(),
            keyHeight = keyHeight,
            tags = KioskKeypadTags.money,
        )
    }

    // Primary "Open till" action button.
    val confirm: @Composable () -> Unit = {
        Button(
            onClick = onConfirm,
            enabled = !busy,
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(horizontal = 24.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .automationId(tags.confirm),
        ) {
            // weight(1f) takes the free width, which pushes the amount text to the far end of the
            // button.
            Text(
                text = stringResource(if (busy) R.string.cashier_opening_till else R.string.cashier_open_till_action),
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f),
            )
            // The amount repeats the headline value so the cashier sees what will be confirmed,
            // even while busy.
            Text(shownAmount, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The 720dp threshold is measured against this composable's own constraints rather
            // than the screen, so a narrow container gets the single column even on a tablet.
            val twoPane = maxWidth >= 720.dp
            if (twoPane) {
                // Tablet two-pane: LEFT (~47%) = back + identity, headline, preset chips, scrolling.
                // RIGHT (~53%) = the keypad + Open till as one vertically-centered block.
                val vert = if (maxHeight < 600.dp) 24.dp else 40.dp
                // vert is both the top and bottom padding of each pane (24dp when the pane is
                // under 600dp tall, otherwise 40dp); it is subtracted twice in the key-height
                // formula.
                val keyMax = KIOSK_KEY_HEIGHT
                // openHeight must stay equal to the confirm button's 68dp height, and
                // amountBlockSpacing must stay equal to the gap between keypad and button, or the
                // fitted key height will be wrong.
                val openHeight = 68.dp
                // Key height comes from four rows with three gaps: with maxHeight 800dp and vert
                // 40dp it is (800 − 80 − 68 − 18 − 3×KIOSK_KEY_GAP) / 4, then clamped to between
                // 52dp and KIOSK_KEY_HEIGHT.
                val amountBlockSpacing = 18.dp
                // Fit four key rows and the Open till button into the pane height.
                val keyH =
                    ((maxHeight - vert * 2f - openHeight - amountBlockSpacing - KIOSK_KEY_GAP * 3f) / 4f)
                        .coerceIn(52.dp, keyMax)
                // The 0.47 and 0.53 weights split the full width between the scrolling info pane
                // and the keypad pane.
                Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    // LEFT PANE — back + identity up top, headline, preset chips (top-anchored).
                    Column(
                        modifier = Modifier
                            .weight(0.47f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 48.dp, vertical = vert),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Same order of sections as the narrow layout, minus the keypad and
                        // confirm button, which move to the right pane.
                        back()
                        identity()
                        divider()
                        headline()
                        chips()
                    }

                    // RIGHT PANE — keypad + Open till sit together as one vertically-centered block.
                    Column(
                        modifier = Modifier
                            .weight(0.53f)
                            .fillMaxHeight()
                            .padding(start = 0.dp, end = 32.dp, top = vert, bottom = vert),
                        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The width cap of 460dp stops the keypad from stretching across a wide
                        // pane, and its spacing is the same amountBlockSpacing used when fitting
                        // keyH.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(amountBlockSpacing),
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                .widthIn(max = 460.dp)
                                .fillMaxWidth(),
                        ) {
                            // The keypad's dot corner sends "." through onKey, so the decimal
                            // point reaches the caller the same way digits do; backspace stays
                            // disabled while amountText is empty.
                            keypad(keyH)
                            confirm()
                        }
                    }
                }
            } else {
                // Narrow screens: one scrolling column.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The narrow layout scrolls as a whole, so it does not fit keys to the height
                    // and instead uses a fixed 64dp key height.
                    back()
                    identity()
                    divider()
                    headline()
                    chips()
                    // Fixed 64dp keys; if the content is taller than the screen, the cashier
                    // scrolls down to reach the confirm button.
                    keypad(64.dp)
                    confirm()
                }
            }
        }
    }
}

/** A preset float chip; the selected one is drawn in primary. */
@Composable
private fun QuickFloatChip(label: String, selected: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Selection changes the border width (2dp versus 1dp), the border colour and the container and
    // content colours together.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.outline),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) colors.primaryContainer else colors.surface,
            contentColor = if (selected) colors.onPrimaryContainer else colors.onSurface,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp),
        modifier = Modifier
            .height(52.dp)
            .automationId(tag),
    ) {
        // The label is the already formatted text from the caller, including the "no float" string
        // for zero.
        Text(label, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
    }
}

/** Default preset floats (0 shows as "No float"). */
val DEFAULT_QUICK_FLOATS: List<Int> = listOf(0, 100, 200, 500)

/**
 * Renders the amount a cashier has typed for display: the digits before the point are grouped
 * with "," thousands separators, and anything from the point on is kept exactly as typed
 * ("1234.5" shows "1,234.5"). An integer part that doesn't parse is shown as typed, or "0" when
 * empty. Empty input shows "0".
 */
internal fun typedAmountForDisplay(typed: String): String {
    // Empty input shows "0", the same as the headline before any key is pressed.
    if (typed.isEmpty()) return "0"
    // Everything before the first '.' is the whole part, or the whole string when there is no
    // point; ".5" gives an empty whole part.
    val whole = typed.substringBefore('.')
    // BigInteger keeps long digit strings from overflowing; an empty whole part becomes "0" (so
    // ".5" shows "0.5"), and a non-numeric one is shown unchanged.
    val groupedWhole = whole.toBigIntegerOrNull()
        ?.let { String.format(Locale.US, "%,d", it) }
        ?: whole.ifEmpty { "0" }
    // The text after the first point is kept verbatim, so "12." shows "12." and "1234.50" shows
    // "1,234.50", preserving what was typed.
    if (typed.contains('.')) {
        return groupedWhole + "." + typed.substringAfter('.')
    }
    return groupedWhole
}
