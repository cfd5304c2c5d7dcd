package com.garnevel.feature.waiter.ui.order

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.fnbui.R
import com.garnevel.core.provisioning.kitchenstock.DishTileState
import com.garnevel.core.provisioning.kitchenstock.OverLine
import com.garnevel.core.provisioning.kitchenstock.StockWarning
import com.garnevel.feature.waiter.ui.automationId
import java.util.UUID

/** Background tint for a "low stock" warning chip. */
private val LowContainer = Color(0xFFFFF4E3)
private val OnLowContainer = Color(0xFF5A2E0B)
private val LowOutline = Color(0xFFE3B56B)

/**
 * A small coloured pill that reports the kitchen stock of a dish as a
 * remaining count, or as sold out / none left.
 *
 * @param productId  the dish, only used to give the chip a stable automation id.
 * @param stock      draws nothing for [DishTileState.None].
 */
@Composable
fun StockChip(
    productId: UUID,
    stock: DishTileState,
    modifier: Modifier = Modifier,
) {
    // Returning here emits no Surface and no automation id, so tests find no chip for None.
    if (stock == DishTileState.None) return

    val scheme = MaterialTheme.colorScheme
    val soldOut = stock == DishTileState.SoldOut
    // Only Left carries a count. SoldOut and other states fall back to 0, and Left(0) or a
    // negative count also gives 0 or less. For example, Left(3) shows "3 left" in the low colours,
    // while Left(0) shows "none left" in the error colours.
    val left = (stock as? DishTileState.Left)?.portions ?: 0
    // Nothing left counts as critical just like sold out.
    val critical = soldOut || left <= 0

    val container = if (critical) scheme.errorContainer else LowContainer
    val onContainer = if (critical) scheme.onErrorContainer else OnLowContainer
    // The error outline is drawn at 45% alpha on the error container, while the low state uses its
    // own opaque outline.
    val border = BorderStroke(1.dp, if (critical) scheme.error.copy(alpha = 0.45f) else LowOutline)
    val shape = RoundedCornerShape(12.dp)

    // The caller's modifier comes first, so its settings apply before the fixed 24dp height.
    // mergeDescendants makes accessibility services read the chip and its text as one node.
    val width = modifier
        .height(24.dp)
        .semantics(mergeDescendants = true) {}
        .automationId(if (soldOut) "stockSoldOut-$productId" else "stockLeft-$productId")

    Surface(
        width,
        shape = shape,
        color = container,
        contentColor = onContainer,
        border = border,
    ) {
        Box(Modifier.padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            // The order matters. SoldOut also yields left = 0, so testing left <= 0 first would
            // show "none left" instead of "sold out".
            val text = when {
                soldOut -> stringResource(R.string.kitchen_count_sold_out)
                left <= 0 -> stringResource(R.string.kitchen_count_none_left)
                else -> stringResource(R.string.kitchen_count_left, left)
            }
            Text(
                text,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * A single-line note in the error colour for a line that is over the
 * kitchen count.
 */
@Composable
fun OverCountNote(over: OverLine) {
    // overText is inserted as given, with no formatting here.
    val text = stringResource(R.string.kitchen_count_line_over, over.overText)
    Text(
        text,
        modifier = Modifier.automationId("lineOverCount-${over.key}"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun LowIcon() {
    Icon(
        Icons.Filled.Warning,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color(0xFFB45309),
    )
}

/**
 * The dialog that warns about a dish whose ingredient is out or running low:
 * "No X left" / "Only N of X left" and the dish it belongs to.
 *
 * @param warning the dish, the ingredient, and how many portions, if any, are left
 * @param onAddAnyway called from the outlined confirm button
 * @param onDontAdd called from the dismiss button and on dismissing the dialog
 */
@Composable
fun KitchenCountWarningDialog(
    warning: StockWarning,
    onAddAnyway: () -> Unit,
    onDontAdd: () -> Unit,
) {
    // Back or tapping outside calls onDontAdd, so dismissing never adds the dish.
    AlertDialog(
        onDismissRequest = onDontAdd,
        modifier = Modifier.automationId("stockWarningDialog"),
        icon = { LowIcon() },
        title = {
            val title = if (warning.left > 0) {
                stringResource(R.string.kitchen_count_only_left, warning.left, warning.ingredientName)
            } else {
                stringResource(R.string.kitchen_count_no_left, warning.ingredientName)
            }
            Text(
                title,
                modifier = Modifier.automationId("stockWarningTitle"),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    warning.dishName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.kitchen_count_warning_body))
            }
        },
        confirmButton = {
            OutlinedButton(
                onAddAnyway,
                modifier = Modifier.automationId("btnStockAddAnyway"),
            ) { Text(stringResource(R.string.kitchen_count_add_anyway)) }
        },
        dismissButton = {
            Button(
                onDontAdd,
                modifier = Modifier.automationId("btnStockDontAdd"),
            ) { Text(stringResource(R.string.kitchen_count_dont_add)) }
        },
    )
}

/**
 * The dialog that lists the order lines which are over the kitchen count
 * before the order is sent.
 *
 * @param over the lines that are over (see [OverLine])
 * @param onSendAnyway called from the outlined confirm button
 * @param onGoBack called from the dismiss button and on dismissing the dialog
 */
@Composable
fun KitchenCountSendDialog(
    over: List<OverLine>,
    onSendAnyway: () -> Unit,
    onGoBack: () -> Unit,
) {
    // Dismissing calls onGoBack, so the order is sent only through the confirm button.
    AlertDialog(
        onDismissRequest = onGoBack,
        modifier = Modifier.automationId("stockSendConfirm"),
        icon = { LowIcon() },
        title = { Text(stringResource(R.string.kitchen_count_send_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One row is drawn per line in list order. An empty list shows only the title and
                // buttons. Each row's automation id uses line.key, so lines sharing a key share an
                // id.
                for (line in over) {
                    Text(
                        stringResource(R.string.kitchen_count_send_line, line.dishName, line.overText),
                        modifier = Modifier.automationId("stockSendLine-${line.key}"),
                    )
                }
            }
        },
        confirmButton = {
            OutlinedButton(
                onSendAnyway,
                modifier = Modifier.automationId("btnStockSendAnyway"),
            ) { Text(stringResource(R.string.kitchen_count_send_anyway)) }
        },
        dismissButton = {
            Button(
                onGoBack,
                modifier = Modifier.automationId("btnStockGoBack"),
            ) { Text(stringResource(R.string.kitchen_count_go_back)) }
        },
    )
}
