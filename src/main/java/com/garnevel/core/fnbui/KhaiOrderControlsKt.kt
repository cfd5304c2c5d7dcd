/*
 * Compose UI for an order: a badge of chips built from the order's choices, a private control
 * column that stacks the badge with an optional error line and Add and swap buttons, a private
 * swap picker, a tablet-sized dialog shell, and a formatter for money amounts. The controls and
 * the swap picker keep no state of their own; button clicks go back to the caller through the
 * lambdas passed in, and enabled flags and labels come from parameters. The swap picker places its
 * button inside KhaiTabletDialog, so it takes on that dialog's size, Close button and scrolling.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Compact badge listing an order's setting choices as short chips. Renders nothing when there
 * are no choices.
 */
@Composable
fun KhaiOrderBadge(request: OrderRequest) {
    val chips = orderBadgeChips(request.order)
    // Returning before the Row means an order without chips adds no top padding to the layout
    // either.
    if (chips.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { chip ->
            Text(
                chip,
                style = MaterialTheme.typography.labelSmall,
                modifier =
                    Modifier
                        .background(OutlinedColor, CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * Transparent, so the CircleShape background draws no visible fill; only the padding sets each
 * chip's size around its text.
 */
private val OutlinedColor = Color.Transparent

/**
 * Stacks the badge, an error line and two buttons 8 dp apart. Each button's enabled state is the
 * inverse of its disabled flag, so addDisabled = true greys out Add.
 */
@Composable
private fun KhaiOrderControls(
    request: OrderRequest,
    counterClient: KhaiCounterClient,
    storeId: String?,
    onAdd: (UUID, UUID?) -> Unit,
    onPill: () -> Unit,
    onSwap: () -> Unit,
    addDisabled: Boolean,
    swapDisabled: Boolean,
    swapLabel: String,
    payloadError: Throwable? = null,
    payloadMessage: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KhaiOrderBadge(request)
        // The error object only decides whether the line appears; the text shown is always
        // payloadMessage, not the throwable's own message.
        if (payloadError != null) {
            Text(payloadMessage, color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Add invokes onPill with no arguments.
            TextButton(onClick = onPill, enabled = !addDisabled) { Text("Add") }
            TextButton(onClick = onSwap, enabled = !swapDisabled) { Text(swapLabel) }
        }
    }
}

/** Dialog for picking a swap for one order line. */
@Composable
private fun KhaiSwapPicker(
    lineId: UUID,
    productId: UUID,
    counterClient: KhaiCounterClient,
    onPick: (UUID, UUID) -> Unit,
    onSwapped: (OrderLine) -> Unit,
    onDismiss: () -> Unit,
) {
    KhaiTabletDialog(close = onDismiss) {
        // The picker's ids pass straight to onPick unchanged; dismissing goes through the dialog's
        // close path.
        TextButton(onClick = { onPick(lineId, productId) }) { Text("Swap") }
    }
}

/**
 * Tablet dialog 600–860 dp wide and 90% of the screen high: a close button above a scrollable
 * column that holds [content].
 */
@Composable
fun KhaiTabletDialog(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the Surface's 600–860 dp widthIn bounds decide
    // the width instead of the system dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(min = 600.dp, max = 860.dp).fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(Modifier.padding(24.dp)) {
                // Gives the Close button a touch target at least 48 dp high.
                TextButton(onClick = close, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("Close")
                }
                // weight(1f) gives this column the height left below the Close button, so
                // verticalScroll has a bounded viewport and scrolls long content instead of
                // pushing the dialog past 90% of the screen.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    content()
                }
            }
        }
    }
}

/** Formats [amount] with two decimals, prefixed by the current currency symbol. */
@Composable
fun khaiMoney(amount: BigDecimal): String =
    LocalCurrencySymbol.current + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
