package com.garnevel.core.fnbui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.CancelReasonCode
import com.garnevel.core.model.CancellationLog
import java.math.BigDecimal
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long [UndoRemoveBar] waits before calling its onTimeout. */
internal const val UNDO_WINDOW_MILLIS = 5000L

private val CancelOrange = Color(0xFFB45309)   // amber for Cancel; never the Delete red
private val ActionWidth = 112.dp

/**
 * Wrap a bill row in a right-to-left swipe.
 *  - Unsent lines reveal a **Delete** action (destructive, red) → fires [onDelete].
 *  - Sent lines reveal a **Cancel** action (amber) → fires [onCancel].
 * A drag past 60% of the row width fires the action at once. Past half the action width the row
 * rests with the action shown (tapping it fires the action); otherwise it snaps back.
 * The host supplies the ROW [content].
 */
@Composable
fun SwipeBillLine(
    lineKey: Any,
    sent: Boolean,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val actionPx = with(density) { ActionWidth.toPx() }
    var rowWidth by remember(lineKey) { mutableIntStateOf(0) }
    // Keyed on lineKey so a slot reused for another line starts at rest, not at the old line's
    // offset.
    val offset = remember(lineKey) { Animatable(0f) } // 0 = at rest, negative = swiped left
    val scope = rememberCoroutineScope()
    // The callback runs at once and does not wait for the 220ms slide; the slide runs in its own
    // coroutine.
    val commit = {
        scope.launch {
            offset.animateTo(-1500f, tween(220)) // send the row off-screen (visual beat)
            offset.snapTo(0f) // back to rest in case the line stays in the bill
        }
        if (sent) onCancel() else onDelete()
    }

    // Offsets are capped at 0, so the row never moves right of rest: at -30 a +50 delta lands on
    // 0.
    val draggable = rememberDraggableState { delta ->
        scope.launch { offset.snapTo((offset.value + delta).coerceAtMost(0f)) }
    }

    // clip keeps the coloured action layer and the sliding row inside the rounded shape.
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .onSizeChanged { rowWidth = it.width }
            .fnbTestTag(if (sent) "billLineSent-$lineKey" else "billLine-$lineKey"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The action layer is composed only beyond -1px, so sub-pixel drift after snapping back
        // does not show it.
        if (offset.value < -1f) {
            // Cancel = amber; destructive Delete = error red.
            val bg = if (sent) CancelOrange else MaterialTheme.colorScheme.error
            val fg = if (sent) Color.White else MaterialTheme.colorScheme.onError
            val label = stringResource(if (sent) R.string.bla_cancel else R.string.bla_delete)
            Row(
                Modifier.matchParentSize().background(bg),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier
                        .width(ActionWidth)
                        .fillMaxHeight()
                        .clickable(onClickLabel = label, onClick = { commit() })
                        .fnbTestTag(if (sent) "billLineCancel-$lineKey" else "billLineDelete-$lineKey"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(imageVector = if (sent) Icons.Filled.Block else Icons.Filled.Delete,
                        contentDescription = null, tint = fg)
                    Text(text = label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = draggable,
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                    onDragStopped = {
                        val threshold = rowWidth * 0.6f
                        if (rowWidth > 0 && offset.value < -threshold) {
                            commit()
                        } else if (offset.value < -actionPx / 2f) {
                            offset.animateTo(-actionPx, tween(160)) // reveal the action
                        } else {
                            offset.animateTo(0f, tween(160)) // snap back
                        }
                    },
                ),
        ) { content() }
    }
}

// ── String resource for each cancel reason ──────────────
fun CancelReasonCode.labelRes(): Int = when (this) {
    CancelReasonCode.CustomerCancelled -> R.string.bla_reason_customer_cancelled
    CancelReasonCode.OrderedWrong -> R.string.bla_reason_ordered_wrong
    CancelReasonCode.OutOfStock -> R.string.bla_reason_out_of_stock
    CancelReasonCode.WaitedTooLong -> R.string.bla_reason_waited_too_long
    CancelReasonCode.Other -> R.string.bla_reason_other
}

/** The note when one was given, else the label of the reason code. */
fun CancelSentLineChoice.reasonText(label: (CancelReasonCode) -> String): String =
    note ?: label(reason)

/**
 * "Cancel sent item" → reason + how-many dialog. A reason whose [CancelReasonCode.needsNote] is set
 * requires a note before it can be confirmed.
 */
@Composable
fun CancelSentLineDialog(
    productName: String,
    lineQuantity: BigDecimal,
    onDismiss: () -> Unit,
    onConfirm: (CancelSentLineChoice) -> Unit,
    busy: Boolean = false,
    // Pre-selected cancel quantity, clamped to 1..line quantity; defaults to the whole line.
    initialQuantity: BigDecimal = lineQuantity,
) {
    var reason by rememberSaveable { mutableStateOf<CancelReasonCode?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    // intValue drops any fraction, so 2.5 gives 2; a line below 1, such as 0.5, gives 0 and is
    // raised to 1.
    val qtyInt = lineQuantity.stripTrailingZeros().toInt().coerceAtLeast(1)
    // Picking is allowed only for whole quantities: 3.00 has scale 2 but strips to scale 0, so it
    // qualifies; 2.5 does not. A value like 10 strips to 1E+1, whose scale of -1 still passes.
    val canPickQty = lineQuantity.scale() <= 0 || lineQuantity.stripTrailingZeros().scale() <= 0
    var how by rememberSaveable {
        // The fraction of the initial quantity is dropped and the result is clamped to 1..qtyInt,
        // so 7 on a line of 4 starts at 4. There are no keys, so a later initialQuantity does not
        // reset a saved choice.
        mutableIntStateOf(initialQuantity.toInt().coerceIn(1, qtyInt))
    }
    val trimmedNote = note.trim()
    // Confirm-once guard: one press disarms the confirm button.
    var committed by remember { mutableStateOf(false) }
    // && stops at a null reason, so the !! that follows only runs once a reason is picked. A note
    // counts only after trimming, so spaces alone do not satisfy needsNote.
    val canConfirm = reason != null &&
        (!reason!!.needsNote || trimmedNote.isNotEmpty()) && !busy && !committed

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(0.92f).wrapContentHeight()
                .fnbTestTag("cancelSentLineDialog"),
            shape = RoundedCornerShape(20.dp), tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start) {
                Text(text = stringResource(R.string.bla_cancel_title, productName),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(text = stringResource(R.string.bla_cancel_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)

                Text(text = stringResource(R.string.bla_reason_heading),
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                FlowChips {
                    CancelReasonCode.entries.forEach { code ->
                        FilterChip(
                            selected = reason == code, onClick = { reason = code },
                            label = { Text(stringResource(code.labelRes())) },
                            modifier = Modifier.heightIn(min = 44.dp).fnbTestTag("cancelReason-${code.wire}"),
                        )
                    }
                }
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(160) },
                    label = { Text(stringResource(
                        if (reason?.needsNote == true) R.string.bla_note_required else R.string.bla_note_optional)) },
                    keyboardOptions = KeyboardOptions.Default,
                    singleLine = true, modifier = Modifier.fillMaxWidth().fnbTestTag("cancelReasonNote"))

                if (canPickQty && qtyInt > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = stringResource(R.string.bla_how_many),
                            style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                        // These bounds keep how within 1..qtyInt.
                        IconButton(onClick = { if (how > 1) how -= 1 },
                            modifier = Modifier.fnbTestTag("cancelQtyMinus"), content = getLessIcon())
                        Text(text = stringResource(R.string.bla_of, how, qtyInt), fontWeight = FontWeight.Bold,
                            modifier = Modifier.fnbTestTag("cancelQty"))
                        IconButton(onClick = { if (how < qtyInt) how += 1 },
                            modifier = Modifier.fnbTestTag("cancelQtyPlus"), content = getMoreIcon())
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = onDismiss,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).fnbTestTag("cancelSentLineKeep")) {
                        Text(text = stringResource(R.string.bla_cancel_keep), textAlign = TextAlign.Center)
                    }
                    Button(
                        // Confirm with the picked qty when the line allows picking; else the whole line.
                        onClick = {
                            committed = true
                            onConfirm(CancelSentLineChoice(
                                quantity = if (canPickQty && qtyInt > 1) BigDecimal(how) else lineQuantity,
                                reason = reason!!, note = trimmedNote.ifEmpty { null }))
                        }, enabled = canConfirm,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).fnbTestTag("cancelSentLineConfirm"),
                        colors = ButtonDefaults.buttonColors(containerColor = CancelOrange, contentColor = Color.White),
                    ) { Text(text = stringResource(R.string.bla_cancel_confirm), textAlign = TextAlign.Center) }
                }
            }
        }
    }
}

@Composable
private fun FlowChips(content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

/**
 * "Removed: <item>" bar with an Undo button. [onTimeout] fires [UNDO_WINDOW_MILLIS] after each
 * new [token].
 */
@Composable
fun UndoRemoveBar(
    token: Long,
    itemName: String,
    onUndo: () -> Unit,
    onTimeout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on token: a new token cancels the pending delay and restarts the full 5000ms. Leaving
    // composition also cancels it, so onTimeout never fires after the bar is gone.
    LaunchedEffect(token) { delay(UNDO_WINDOW_MILLIS); onTimeout() }
    Surface(
        modifier.fillMaxWidth().fnbTestTag("undoRemoveBar"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        Row(
            Modifier.padding(start = 16.dp, end = 4.dp).heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long item names are cut to one line with an ellipsis.
            Text(text = stringResource(R.string.bla_removed, itemName),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.weight(1f))
            TextButton(
                onClick = onUndo,
                modifier = Modifier.heightIn(min = 44.dp).fnbTestTag("undoRemove"),
                content = getUndoText(),
            )
        }
    }
}

/** Maps each cancellation log to a display line; a missing name or quantity falls back to "" and 1. */
fun List<CancellationLog>.toCancelledBillLines(): List<CancelledBillLine> = map {
    // reasonCode comes from fromWire, and the row treats it as nullable. The free-text reason is
    // copied unchanged.
    CancelledBillLine(
        it.cancellationLogId,
        it.lineItemId,
        it.productName ?: "",
        it.quantity ?: BigDecimal.ONE,
        CancelReasonCode.fromWire(it.reasonCode),
        it.reason,
    )
}

/**
 * A cancelled line: struck-through quantity, name and [zeroAmount], plus the cancel reason
 * (the free-text reason, else the reason code's label).
 */
@Composable
fun CancelledBillLineRow(
    line: CancelledBillLine,
    modifier: Modifier = Modifier,
    zeroAmount: String = LocalCurrencySymbol.current +
        NumberFormats.money(BigDecimal.ZERO, LocalMoneyDecimalPlaces.current),
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .fnbTestTag("cancelledLine-${line.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // stripTrailingZeros turns 2.50 into 2.5. toPlainString keeps 10 as "10" rather than the
        // "1E+1" that stripping produces.
        Text(text = line.quantity.stripTrailingZeros().toPlainString(), fontWeight = FontWeight.Bold,
            color = muted,
            textDecoration = TextDecoration.LineThrough)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(text = line.name, color = muted,
                textDecoration = TextDecoration.LineThrough,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // A non-null free-text reason always wins over the code's label. A blank one yields ""
            // here, which the check below treats as no reason: the plain cancelled text shows, not
            // the code label.
            val reasonText = line.reason ?: line.reasonCode?.let { stringResource(it.labelRes()) }
            Text(
                text = if (!reasonText.isNullOrBlank())
                    stringResource(R.string.bla_cancelled_because, reasonText)
                else stringResource(R.string.bla_cancelled),
                color = CancelOrange, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The default amount is zero in the current currency symbol and decimal places, for a line
        // that no longer counts toward the bill.
        Text(text = zeroAmount, color = muted,
            textDecoration = TextDecoration.LineThrough)
    }
}

/*
 * Holds fixed composable contents: minus and plus icons with localized content descriptions, plus
 * three localized labels, one bold and one bold in the theme's inversePrimary color; internal
 * getters give other code in the module these stored lambdas.
 */
// Shared contents of the bill line action buttons.
private val lessIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Remove, stringResource(R.string.bla_less))
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, stringResource(R.string.bla_more))
}

/**
 * The RowScope receiver means these can only be passed where row-scoped content of type
 * RowScope.() -> Unit is expected.
 */
private val dontCancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bla_dont_cancel))
}

private val confirmCancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bla_confirm_cancel), fontWeight = FontWeight.Bold)
}

/**
 * inversePrimary is read from MaterialTheme each time this composes, so the label follows the
 * current theme.
 */
private val undoText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.bla_undo),
        color = MaterialTheme.colorScheme.inversePrimary,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Each getter returns the same stored instance on every call, so callers never receive a newly
 * built lambda.
 */
internal fun getLessIcon() = lessIcon

internal fun getMoreIcon() = moreIcon

internal fun getDontCancelText() = dontCancelText

internal fun getConfirmCancelText() = confirmCancelText

internal fun getUndoText() = undoText
