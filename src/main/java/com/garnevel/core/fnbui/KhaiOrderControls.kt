/*
 * Builds the Compose screens a counter uses to handle a KhaiDelivery order request: a badge with a
 * live countdown, per-line Make, Can't and Swap choices, a whole-order rejection form with a
 * reason, and a read-only summary once changes have gone to the customer. KhaiOrderControls keeps
 * its working state in remember blocks keyed by the request id, so showing another request starts
 * from fresh state. A submit goes through KhaiCounterClient in a coroutine, and onChanged runs
 * only after it succeeds. Choosing Swap opens KhaiSwapPicker in a tablet dialog, and the picked
 * replacement is written back into the line decisions. Small state helpers, a shared launcher and
 * a money formatter sit alongside.
 */
package com.garnevel.core.fnbui
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.LocalDiagnosticPresenter
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Countdowns of an hour or more are shown as hours and minutes.
@Composable
fun khaiCountdownText(deadline: OffsetDateTime, now: OffsetDateTime = OffsetDateTime.now()): String {
    // KhaiCounter.countdown supplies the text; the part before the first colon is read as a whole
    // number of minutes, and without a colon the whole string is parsed.
    val countdown = KhaiCounter.countdown(deadline, now)
    // toLongOrNull gives null for text that is not a plain number, and the countdown is then
    // returned unchanged.
    val totalMinutes = countdown.substringBefore(':').toLongOrNull()
    // Example: "75:30" reads as 75 minutes and is passed on as 1 hour and 15 minutes; "59:59"
    // reads as 59 and falls through to the raw text.
    if (totalMinutes != null && totalMinutes >= 60L) {
        return stringResource(
            R.string.kd_countdown_hours,
            (totalMinutes / 60L).toInt(),
            (totalMinutes % 60L).toInt(),
        )
    }
    // Reached for anything under 60 minutes and for text that did not parse.
    return countdown
}

/**
 * Builds the timer sentence for an order. While the customer is being asked it counts down to the
 * respond-by time of the proposed changes and names the customer; otherwise it counts down to the
 * accept-by time. An empty string means there is no deadline to show.
 */
@Composable
fun khaiOrderTimer(order: OrderRequest): String {
    // A missing changes object or missing deadline returns "" at once, and callers treat a blank
    // result as "no timer".
    val deadline = (if (order.waitingForCustomer) order.changes?.respondBy else order.acceptBy) ?: return ""
    // Holding the time in state means each write recomposes this function and recomputes the
    // countdown text.
    var now by remember { mutableStateOf(OffsetDateTime.now()) }

    // Refreshes the current time once a second while the order is shown.
    LaunchedEffect(order.orderRequestId) {
        // The effect is keyed by the request id, so a different order restarts the loop, and
        // leaving composition cancels it at the delay.
        while (true) {
            now = OffsetDateTime.now()
            delay(1000)
        }
    }

    // The same time value feeds the formatter, so the shown text moves once per tick.
    val countdown = khaiCountdownText(deadline, now)
    return if (order.waitingForCustomer) {
        stringResource(
            R.string.kd_waiting_for_answer_within,
            order.customerName,
            countdown,
        )
    } else {
        stringResource(R.string.kd_accept_within, countdown)
    }
}

/**
 * Shows the KhaiDelivery label only for orders flagged as KhaiDelivery, and adds the timer only
 * while the order is Pending. The timer gets one of two test tags depending on whether the
 * customer is being waited on.
 */
@Composable
fun KhaiOrderBadge(order: OrderRequest) {
    // Orders not flagged as KhaiDelivery produce no output at all, not even the label.
    if (!order.isKhaiDelivery) return
    Text(
        "KhaiDelivery",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
    // The timer is computed only for pending orders, so no ticking effect starts for settled ones.
    if (order.status == OrderRequestStatus.Pending) {
        val timerText = khaiOrderTimer(order)
        // A blank timer means no deadline was found, and the Text is left out.
        if (timerText.isNotBlank()) {
            Text(
                timerText,
                modifier = Modifier.testTag(
                    if (order.waitingForCustomer) "khaiWaiting" else "khaiAcceptCountdown",
                ),
            )
        }
    }
}

/**
 * Lets the counter answer one order request. With no client, only a plain accept works, through
 * onAccept; anything that needs a reply or a rejection sets the changes-unavailable message. With
 * a client, rejections go to client.reject and line changes go to client.propose together with
 * staff, after which onChanged runs. search serves the swap picker's non-blank queries.
 */
@Composable
fun KhaiOrderControls(
    request: OrderRequest,
    client: KhaiCounterClient?,
    staff: String,
    search: suspend (String) -> List<KhaiSwap>,
    onChanged: () -> Unit,
    onAccept: () -> Unit,
    hostBusy: Boolean = false,
    showHeader: Boolean = true,
    /** A host-side failure, shown in the same place as the counter's own errors. */
    hostError: String = "",
    /** The throwable behind [hostError], so the error can be shown with its diagnostic. */
    hostErrorCause: Throwable? = null,
    /** Replaces the accept button's text. Null keeps the default "Accept". */
    acceptLabel: String? = null,
) {
    // Only a pending request gets the editing controls; other statuses not waiting on the customer
    // show just the header and the resolution reason.
    val pending = request.status == OrderRequestStatus.Pending

    val scope = rememberCoroutineScope()
    // Read during composition so the coroutine's failure branch can decide whether to keep the
    // throwable without touching composition locals.
    val hasDiagnosticPresenter = LocalDiagnosticPresenter.current != null
    // All of the following state is keyed by the request id, so switching to another request drops
    // the previous request's choices and errors.
    var busy by remember(request.orderRequestId) { mutableStateOf(false) }
    var error by remember(request.orderRequestId) { mutableStateOf("") }
    // The failure behind [error], kept so it can be shown as a diagnostic.
    var errorCause by remember(request.orderRequestId) { mutableStateOf<Throwable?>(null) }
    var hint by remember(request.orderRequestId) { mutableStateOf("") }
    // Set once a decision has gone out; the controls give way to the summary until the
    // order's status or changes move.
    var appliedLocally by remember(request.orderRequestId, request.status, request.changes) { mutableStateOf(false) }
    // Set by the Reject whole order button; it switches the body from per-line choices to the
    // reason form.
    var showReasons by remember(request.orderRequestId) { mutableStateOf(false) }
    // The default reason matches the first radio option and goes with the fully ticked
    // soldOutChecked set.
    var reason by remember(request.orderRequestId) { mutableStateOf("IngredientFinished") }
    var note by remember(request.orderRequestId) { mutableStateOf("") }
    // Products ticked on Can't or Swap lines to be marked sold out, and sent with a proposal; the
    // set starts empty.
    val soldOutProducts = remember(request.orderRequestId) { mutableStateOf<Set<UUID>>(emptySet()) }
    // Every product of the order starts ticked for an ingredient-finished rejection.
    val soldOutChecked = remember(request.orderRequestId) { mutableStateOf(request.items.map { it.productId }.toSet()) }
    // Also keyed by the items, so a refreshed item list rebuilds the decisions; lines with no
    // lineId get no decision entry.
    val decisions = remember(request.orderRequestId, request.items) {
        mutableStateOf(request.items.mapNotNull { it.lineId?.let { id -> KhaiDecision(id) } })
    }
    // A non-null line opens the swap picker for that line; setting it back to null closes it.
    var swapTarget by remember(request.orderRequestId) { mutableStateOf<OrderLine?>(null) }

    // Resolved here because onClick lambdas are not composable and cannot call stringResource.
    val changesUnavailable = stringResource(R.string.kd_changes_unavailable)
    val lineChangesUnavailable = stringResource(R.string.kd_line_changes_unavailable)
    val tapAcceptText = stringResource(R.string.kd_all_make_tap_accept)

    // Controls are disabled while a call runs, while the host is busy, or once a
    // decision has been sent.
    val canAct = !busy && !hostBusy && !appliedLocally

    // Vertical column of the header, progress bar, controls or summary, spaced 12 dp.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null order number leaves the text before the comma empty.
        if (showHeader) {
            Text(
                text = "${request.orderNo ?: ""}, ${request.customerName}",
                style = MaterialTheme.typography.titleLarge,
            )
            KhaiOrderBadge(request)
        }
        // The resolution reason is shown only when it has non-blank text.
        request.resolutionReason?.takeIf { it.isNotBlank() }?.let { Text(it) }

        // The bar shows while a reject or propose call is in flight.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // Editing controls appear only while the customer is not being asked and no decision has
        // been sent from here; otherwise the summary of the request's changes is shown.
        if (!request.waitingForCustomer && !appliedLocally) {
            if (pending) {
                // showReasons chooses between the per-line choices and the whole-order rejection
                // form.
                if (!showReasons) {
                    // The index goes into the test tags; quantities drop trailing zeros, so 2.000
                    // shows as "2" and 1.50 as "1.5".
                    request.items.forEachIndexed { index, line ->
                        Text(
                            text = "${line.quantity.stripTrailingZeros().toPlainString()} x ${line.name}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Found by lineId; a line without one finds no decision, so none of its
                        // chips shows as selected.
                        val decision = decisions.value.firstOrNull { it.lineId == line.lineId }
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The first value of each pair is the decision string stored and sent;
                            // the second is only the chip label.
                            listOf("Make" to R.string.kd_make_it, "Cant" to R.string.kd_can_t, "Swap" to R.string.kd_swap).forEach { (verb, label) ->
                                FilterChip(
                                    selected = decision?.decision == verb,
                                    onClick = verb@{
                                        // A line without a lineId cannot take a decision; the
                                        // click only sets an error.
                                        val lineId = line.lineId ?: run {
                                            error = lineChangesUnavailable
                                            return@verb
                                        }
                                        // Clearing both here lets a new tap hide an earlier
                                        // failure, own or host.
                                        error = ""
                                        errorCause = null
                                        // A swap needs the counter to search for a replacement.
                                        if (verb == "Swap") {
                                            // Without a client there is no swap search, so the
                                            // picker is not opened.
                                            if (client == null) {
                                                error = changesUnavailable
                                            } else {
                                                // The swap decision is written only when the picker
                                                // returns a choice, not on this tap.
                                                swapTarget = line
                                            }
                                            return@verb
                                        }
                                        // Rebuilding the decision with a null swap means switching
                                        // a line to Make or Can't drops any swap picked before.
                                        decisions.value = decisions.value.map {
                                            if (it.lineId == lineId) KhaiDecision(it.lineId, verb, null) else it
                                        }
                                        // Example: with two lines, turning the only Can't line
                                        // back to Make leaves every decision at Make and shows the
                                        // tap-accept hint; any other state clears it.
                                        hint = if (decisions.value.all { it.decision == "Make" }) tapAcceptText else ""
                                    },
                                    label = { Text(stringResource(label)) },
                                    enabled = canAct,
                                    modifier = Modifier
                                        .heightIn(min = 48.dp)
                                        .testTag("khai-$index-$verb"),
                                )
                            }
                        }
                        // Shows the replacement picked for this line with its price.
                        decision?.swap?.let { Text("${it.name} - ${khaiMoney(it.price)}") }
                        // The sold-out checkbox is offered only on lines set to Can't or Swap.
                        if (decision?.decision == "Cant" || decision?.decision == "Swap") {
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Ticks are stored by product id, so two lines of the same product
                                // share one tick.
                                Checkbox(
                                    checked = soldOutProducts.value.contains(line.productId),
                                    onCheckedChange = {
                                        soldOutProducts.value = if (it) soldOutProducts.value + line.productId
                                            else soldOutProducts.value - line.productId
                                    },
                                    enabled = canAct && client != null,
                                    modifier = Modifier.testTag("khai-$index-soldOut"),
                                )
                                // The line name is inserted into the localized sold-out sentence.
                                Text(
                                    stringResource(R.string.kd_also_mark_sold_out_on_the_menu, line.name),
                                )
                            }
                        }
                    }
                } else {
                    // The first value of each triple is the reason string passed to client.reject;
                    // OutsideArea has no detail line.
                    listOf(
                        Triple("IngredientFinished", R.string.kd_main_ingredient_finished, R.string.kd_marks_the_dishes_that_need_it_sold_out_today),
                        Triple("TooBusy", R.string.kd_kitchen_too_busy, R.string.kd_pauses_new_orders_for_20_min),
                        Triple("ClosingEarly", R.string.kd_closing_early, R.string.kd_closes_the_shop_for_app_orders_today),
                        Triple("OutsideArea", R.string.kd_address_outside_our_area, null),
                        Triple("SuspectedFraud", R.string.kd_order_looks_wrong_or_fake, R.string.kd_goes_to_khaid_support_for_a_look),
                    ).forEach { (value, title, detail) ->
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Reasons can only be changed with a client, since without one the
                            // rejection cannot be sent.
                            RadioButton(
                                selected = reason == value,
                                onClick = { reason = value },
                                enabled = canAct && client != null,
                            )
                            Column(
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top,
                            ) {
                                Text(stringResource(title))
                                // Only reasons with a detail string get the smaller second line.
                                detail?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    // Only this reason sends the ticked products; the other reasons send an empty
                    // set.
                    if (reason == "IngredientFinished") {
                        // Lines that share a product would otherwise show as several
                        // checkboxes for the same product.
                        request.items.distinctBy { it.productId }.forEach { line ->
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Unticking every product here disables the reject button for this
                                // reason.
                                Checkbox(
                                    checked = line.productId in soldOutChecked.value,
                                    onCheckedChange = {
                                        soldOutChecked.value = if (it) soldOutChecked.value + line.productId
                                            else soldOutChecked.value - line.productId
                                    },
                                    enabled = canAct && client != null,
                                )
                                // The first line of each product supplies the name shown.
                                Text(line.name)
                            }
                        }
                    }
                    // The nothing-to-refund text is used only when the payment is neither verified
                    // nor backed by a slip; either one switches to the refund message with the
                    // grand total.
                    Text(
                        if (!request.isPaymentVerified && !request.hasPaymentSlip) {
                            stringResource(R.string.kd_not_paid_yet_nothing_to_refund)
                        } else {
                            stringResource(R.string.kd_they_already_paid_you_you_must_refund_it_and_the_app_asks_you_to_attach_the_transfer_slip, khaiMoney(request.grandTotal))
                        },
                    )
                }

                // Any line not set to Make counts as a change that must be proposed to the
                // customer.
                val hasChanges = decisions.value.any { it.decision != "Make" }
                // Both a rejection and a proposal send the note, so the field appears in either
                // case.
                val needsReply = showReasons || hasChanges
                if (needsReply) {
                    // Disabled without a client, since the note could not be sent.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canAct && client != null,
                        label = { Text(stringResource(R.string.kd_note_for_the_store_page_optional)) },
                        placeholder = { Text(stringResource(R.string.kd_reply_to_the_customer_required_when_you_substitute)) },
                    )
                }
                // The counter's own error wins; otherwise the host's error is shown.
                val displayedError = error.ifBlank { hostError }
                // The host cause is used only when the counter has neither an error nor a cause of
                // its own. Example: an own error with a null cause shows as plain text even if the
                // host supplied a cause.
                val displayedCause = if (error.isBlank() && errorCause == null) hostErrorCause else errorCause
                // The hint is hidden whenever an error is shown.
                if (displayedError.isBlank() && displayedCause == null) {
                    if (hint.isNotBlank()) {
                        // Muted colour keeps the hint apart from errors.
                        Text(hint, Modifier.testTag("khaiHint"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    // With a cause, the error is shown together with its diagnostic.
                    displayedCause?.let { DiagnosticText(displayedError, Modifier.testTag("khaiError"), color = MaterialTheme.colorScheme.error, cause = it) } ?: Text(
                        displayedError, Modifier.testTag("khaiError"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Toggles the rejection form; going back always works, but opening it needs a
                    // client, and every press clears the error, cause and hint.
                    OutlinedButton(
                        onClick = {
                            error = ""
                            errorCause = null
                            hint = ""
                            if (showReasons) {
                                showReasons = false
                            } else if (client == null) {
                                error = changesUnavailable
                            } else {
                                showReasons = true
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = canAct,
                    ) { Text(stringResource(if (showReasons) R.string.kd_back else R.string.kd_reject_whole_order)) }

                    // Without a client the button stays enabled while the controls can act, so a
                    // press can accept or show why it cannot. With a client it needs a proposal
                    // KhaiCounter.canPropose approves when changes need a reply, and at least one
                    // ticked product for an ingredient-finished rejection.
                    val submitEnabled = canAct && (client == null || (
                        (!needsReply || showReasons || KhaiCounter.canPropose(request, decisions.value)) &&
                        (!showReasons || reason != "IngredientFinished" || soldOutChecked.value.isNotEmpty())
                    ))
                    // Reject, propose or plain accept, depending on the form shown and the line
                    // choices.
                    Button(
                        onClick = clicked@{
                            // Checked again because state may have moved between composition and
                            // the click.
                            if (!canAct) return@clicked
                            // Without a client only a plain accept can proceed; anything needing a
                            // reply sets the changes-unavailable message.
                            if (client == null) {
                                if (needsReply) {
                                    error = changesUnavailable
                                } else {
                                    onAccept()
                                }
                                return@clicked
                            }
                            // Every line is made as ordered: a plain accept.
                            if (!showReasons && !hasChanges) {
                                // A plain accept is left to the host and does not set busy or
                                // appliedLocally here.
                                onAccept()
                                return@clicked
                            }
                            // Setting busy first disables every control and shows the progress bar
                            // before the call starts.
                            busy = true
                            error = ""
                            errorCause = null
                            hint = ""
                            // The scope comes from rememberCoroutineScope, so the call is
                            // cancelled if these controls leave composition.
                            scope.launch {
                                // Any failure thrown by reject or propose lands in onFailure
                                // instead of escaping the coroutine.
                                runCatching {
                                    if (showReasons) {
                                        // Sold-out products are sent only with the
                                        // ingredient-finished reason.
                                        val finished = if (reason == "IngredientFinished") soldOutChecked.value else emptySet()
                                        client.reject(request.orderRequestId, reason, note, finished)
                                    } else {
                                        // A proposal carries the line decisions, the note, the
                                        // products ticked on Can't or Swap lines and the staff
                                        // name.
                                        client.propose(request, decisions.value, note, soldOutProducts.value, staff)
                                    }
                                }.onSuccess {
                                    // Hides the controls until a refreshed request with a new
                                    // status or new changes resets this flag through its remember
                                    // keys.
                                    appliedLocally = true
                                    onChanged()
                                }.onFailure {
                                    // Falls back to the throwable's own text when it has no
                                    // message.
                                    error = it.message ?: it.toString()
                                    // The throwable is kept only when a diagnostic presenter
                                    // exists, so the error shows through DiagnosticText.
                                    errorCause = if (hasDiagnosticPresenter) it else null
                                }
                                // Cleared after both outcomes so the controls come back on
                                // failure.
                                busy = false
                            }
                        },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("khaiSubmit"),
                        enabled = submitEnabled,
                    ) {
                        // The rejection label wins over a host-supplied label, which wins over the
                        // default.
                        when {
                            showReasons -> Text(stringResource(R.string.kd_reject_whole_order))
                            acceptLabel != null -> Text(acceptLabel)
                            else -> Text(stringResource(R.string.kd_accept))
                        }
                    }
                }
            }
        } else {
            // Summary view; with no changes on the request nothing is listed.
            request.changes?.let { change ->
                change.lines.forEach { line ->
                    val item = request.items.firstOrNull { it.lineId == line.lineId }
                    // A change line with no matching order line shows an empty name.
                    val name = item?.name ?: ""
                    // Any decision string other than the three known ones is shown as Make.
                    val text = when (line.decision) {
                        "Make" -> stringResource(R.string.kd_make_it)
                        "Swap" -> stringResource(R.string.kd_swap)
                        "Cant" -> stringResource(R.string.kd_can_t)
                        else -> stringResource(R.string.kd_make_it)
                    }
                    // Only swapped lines carry a replacement with a price; other lines show
                    // nothing after the decision.
                    val details = line.swap?.let { "${it.name} - ${khaiMoney(it.price)}" }.orEmpty()
                    Text("$name: $text $details")
                }
                // The note line appears only when the change has a note.
                change.note?.let { Text(it) }
                // The new food total of the proposed change, with currency and two decimals.
                Text("${stringResource(R.string.kd_new_food_total)}: ${khaiMoney(change.newFoodTotal)}")
            }
        }
    }

    // Declared outside the column so the dialog sits above the controls; picking stores a Swap
    // decision with that replacement, clears the hint and closes, while dismissing closes without
    // changing the line.
    swapTarget?.let { line ->
        KhaiSwapPicker(
            request.storeId,
            line.productId,
            client,
            search,
            { swap ->
                decisions.value = decisions.value.map {
                    // Only the line that opened the picker is replaced; all other decisions are
                    // kept as they are.
                    if (it.lineId == line.lineId) KhaiDecision(it.lineId, "Swap", swap) else it
                }
                // The hint is cleared because a Swap line means not every line is Make.
                hint = ""
                swapTarget = null
            },
            { swapTarget = null },
        )
    }
}

// Part of KhaiOrderControls: small state readers and writers, the launcher that runs a client
// action in a coroutine, the click handlers, and the label of the confirm button.
private fun writeString(state: MutableState<String>, value: String) {
    // Writing to the state object triggers recomposition of any reader.
    state.value = value
}

private fun writeThrowable(state: MutableState<Throwable?>, value: Throwable?) {
    state.value = value
}

private fun writeUuidSet(state: MutableState<Set<UUID>>, value: Set<UUID>) {
    state.value = value
}

private fun writeDecisions(state: MutableState<List<KhaiDecision>>, value: List<KhaiDecision>) {
    state.value = value
}

private fun writeOrderLine(state: MutableState<OrderLine>, value: OrderLine) {
    state.value = value
}

/**
 * Reads the current value at call time; called during composition, it subscribes the caller to
 * changes.
 */
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun readThrowable(state: MutableState<Throwable?>): Throwable? = state.value

private fun readUuidSet(state: MutableState<Set<UUID>>): Set<UUID> = state.value

private fun readDecisions(state: MutableState<List<KhaiDecision>>): List<KhaiDecision> = state.value

private fun readOrderLine(state: MutableState<OrderLine>): OrderLine = state.value

/**
 * Runs a client action with shared busy and error handling. A missing client sets the no-client
 * message and returns, even when disabled; a disabled call returns with nothing changed. Otherwise
 * it sets busy, clears messages, then runs block on the client in scope; success sets submitted
 * before onChanged, and failure stores the message and, if asked, the exception.
 */
private fun act(
    client: KhaiCounterClient?,
    enabled: Boolean,
    scope: CoroutineScope,
    noClientMessage: String,
    notice: MutableState<String>,
    errorCause: MutableState<Throwable?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    onChanged: () -> Unit,
    submitted: MutableState<Boolean>,
    retainDiagnostics: Boolean,
    block: suspend KhaiCounterClient.() -> Unit,
) {
    // Held in a local so the non-null client passes into the coroutine as the block's receiver.
    val currentClient = client
    // The missing-client case is handled before the enabled check, so the message appears even on
    // a disabled control.
    if (currentClient == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noClientMessage)
        return
    }
    // A disabled call leaves every state untouched.
    if (!enabled) return

    // Busy and cleared messages are written before launch, so they show before the action starts.
    writeBoolean(busy, true)
    writeThrowable(errorCause, null)
    writeString(error, "")
    writeString(notice, "")
    scope.launch {
        try {
            block(currentClient)
            // Submitted is set before onChanged, so the host's refresh sees this request as
            // already answered.
            writeBoolean(submitted, true)
            onChanged()
        } catch (c: CancellationException) {
            // Rethrown so that cancelling the scope is not shown as an error.
            throw c
        } catch (e: Exception) {
            // The exception itself is kept only when diagnostics are retained.
            writeThrowable(errorCause, if (retainDiagnostics) e else null)
            // A blank or missing message falls back to the exception's toString.
            writeString(error, e.message?.takeIf { it.isNotBlank() } ?: e.toString())
        } finally {
            // Runs after success, failure and cancellation alike, so busy is never left set by
            // this launch.
            writeBoolean(busy, false)
        }
    }
}

/**
 * Stores the typed query; a store keyed on the query can react to the new text.
 */
private fun onQueryChange(query: String, queryState: MutableState<String>) {
    writeString(queryState, query)
}

/**
 * Adds the line's product id to the set when selected is true and removes it otherwise; adding an
 * id already present or removing one not present leaves the set as it was.
 */
private fun toggleSelection(
    line: OrderLine,
    selectedState: MutableState<Set<UUID>>,
    selected: Boolean,
) {
    writeUuidSet(
        selectedState,
        if (selected) readUuidSet(selectedState) + line.productId else readUuidSet(selectedState) - line.productId,
    )
}

/**
 * Handles a tap on one line's Make, Can't or Swap action. A missing client, then a missing lineId,
 * each set their message and stop. Swap records the line for the picker; any other action is
 * stored as the line's decision.
 */
private fun onLineAction(
    client: KhaiCounterClient?,
    noClientMessage: String,
    line: OrderLine,
    noLineMessage: String,
    action: String,
    decision: KhaiDecision?,
    allMadeNotice: String,
    notice: MutableState<String>,
    errorCause: MutableState<Throwable?>,
    error: MutableState<String>,
    swapLine: MutableState<OrderLine>,
    decisions: MutableState<List<KhaiDecision>>,
) {
    // Checked before the lineId, so with no client the no-client message wins.
    if (client == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noClientMessage)
        return
    }
    if (line.lineId == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noLineMessage)
        return
    }

    when (action) {
        "Swap" -> {
            writeThrowable(errorCause, null)
            writeString(error, "")
            writeString(notice, "")
            // The decision itself is not changed here; only the line to open the picker for is
            // recorded.
            writeOrderLine(swapLine, line)
        }
        "Make" -> {
            writeThrowable(errorCause, null)
            writeString(error, "")
            // Tapping Make on a line already at Make only recomputes the notice. Example:
            // decisions Make, Make give allMadeNotice, while Make, Cant give "".
            if (decision?.decision == "Make") {
                val proposedLabel = if (readDecisions(decisions).all { it.decision == "Make" }) {
                    allMadeNotice
                } else {
                    ""
                }
                writeString(notice, proposedLabel)
            } else {
                // Turning a line to Make clears the notice even when every line is now Make, so
                // the notice shows only after a repeat tap.
                writeString(notice, "")
                writeDecisions(decisions, readDecisions(decisions).map {
                    if (it.lineId == line.lineId) KhaiDecision(it.lineId, "Make") else it
                })
            }
        }
        else -> {
            writeThrowable(errorCause, null)
            writeString(error, "")
            writeString(notice, "")
            // Any action other than Swap and Make, such as Cant, is stored as given.
            writeDecisions(decisions, readDecisions(decisions).map {
                if (it.lineId == line.lineId) KhaiDecision(it.lineId, action) else it
            })
        }
    }
}

/**
 * Same add-or-remove of the line's product id as toggleSelection.
 */
private fun toggleSelectionAlt(
    line: OrderLine,
    selectedState: MutableState<Set<UUID>>,
    selected: Boolean,
) {
    writeUuidSet(
        selectedState,
        if (selected) readUuidSet(selectedState) + line.productId else readUuidSet(selectedState) - line.productId,
    )
}

/**
 * Flips the rejection mode only when a client exists; without one it sets the no-client message
 * and leaves the mode alone. Each path clears the cause, and the notice.
 */
private fun onChangeToggle(
    client: KhaiCounterClient?,
    noClientMessage: String,
    notice: MutableState<String>,
    errorCause: MutableState<Throwable?>,
    error: MutableState<String>,
    rejecting: MutableState<Boolean>,
) {
    if (client == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noClientMessage)
    } else {
        writeThrowable(errorCause, null)
        writeString(error, "")
        writeString(notice, "")
        writeBoolean(rejecting, !readBoolean(rejecting))
    }
}

/**
 * Clears all messages first, then chooses: rejection mode sends rejectAndTell, else a change sends
 * sendChange, each through act. Otherwise it calls onAccept, which needs neither a client nor
 * enabled.
 */
private fun onConfirm(
    isChange: Boolean,
    onAccept: () -> Unit,
    errorCause: MutableState<Throwable?>,
    error: MutableState<String>,
    notice: MutableState<String>,
    rejecting: MutableState<Boolean>,
    rejectAndTell: suspend KhaiCounterClient.() -> Unit,
    sendChange: suspend KhaiCounterClient.() -> Unit,
    client: KhaiCounterClient?,
    enabled: Boolean,
    scope: CoroutineScope,
    noClientMessage: String,
    busy: MutableState<Boolean>,
    onChanged: () -> Unit,
    submitted: MutableState<Boolean>,
    retainDiagnostics: Boolean,
) {
    writeThrowable(errorCause, null)
    writeString(error, "")
    writeString(notice, "")
    // Rejection mode is checked before isChange, so a pending change is not sent while rejecting.
    if (readBoolean(rejecting)) {
        act(
            client, enabled, scope, noClientMessage, notice, errorCause, error, busy, onChanged, submitted,
            retainDiagnostics, rejectAndTell,
        )
    } else if (isChange) {
        act(
            client, enabled, scope, noClientMessage, notice, errorCause, error, busy, onChanged, submitted,
            retainDiagnostics, sendChange,
        )
    } else {
        onAccept()
    }
}

/**
 * Picks the confirm button text in the same order as onConfirm: rejection, then change, then the
 * host label or the default accept text.
 */
@Composable
private fun RowScope.confirmButtonLabel(
    request: OrderRequest,
    isChange: Boolean,
    acceptLabel: String?,
    rejecting: MutableState<Boolean>,
) {
    Text(
        when {
            // The rejection label names the customer who will be told.
            readBoolean(rejecting) -> stringResource(R.string.kd_reject_and_tell, request.customerName)
            isChange -> stringResource(R.string.kd_send_change_to_customer)
            // The default accept text is used only when the host gave no label.
            acceptLabel == null -> stringResource(R.string.kd_accept)
            else -> acceptLabel
        },
    )
}

// KhaiSwapPicker keeps the search query, the rows, the loading flag and the error state,
// and runs the swap search as a side effect whenever the query changes.
// KhaiSwapPickerContent is declared elsewhere in this file.
@Composable
private fun KhaiSwapPicker(
    store: UUID,
    product: UUID,
    client: KhaiCounterClient?,
    search: suspend (String) -> List<KhaiSwap>,
    pick: (KhaiSwap) -> Unit,
    close: () -> Unit,
) {
    // Not keyed, but the picker leaves composition whenever swapTarget is cleared, so each opening
    // starts with an empty query.
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<KhaiSwap>()) }
    // Read here so the effect can decide whether to keep the exception for DiagnosticText.
    val presentsDiagnostics = LocalDiagnosticPresenter.current != null
    val error = remember { mutableStateOf("") }
    val errorCause = remember { mutableStateOf<Throwable?>(null) }
    // Starts true so the first frame shows the bar and disables the rows before the effect runs.
    val isLoading = remember { mutableStateOf(true) }
    // Keyed by the query text: each edit cancels the running search and starts a new one.
    LaunchedEffect(query.value) {
        // An earlier error is cleared as soon as a new search starts.
        isLoading.value = true
        error.value = ""
        errorCause.value = null
        try {
            // A blank query lists the client's swaps; otherwise the search is debounced.
            rows.value =
                if (query.value.isBlank()) client?.swaps(store, product).orEmpty()
                else {
                    // A keystroke during this wait cancels it, so search runs only for text left
                    // unchanged for 250 ms.
                    delay(250)
                    search(query.value)
                }
        } catch (unexpected: CancellationException) {
            // Cancellation by a newer query is passed on, not shown as an error.
            throw unexpected
        } catch (unexpected: Exception) {
            error.value = unexpected.message?.takeIf { it.isNotBlank() } ?: unexpected.toString()
            errorCause.value = if (presentsDiagnostics) unexpected else null
            // Rows are emptied on failure so no stale results stay pickable.
            rows.value = emptyList()
        } finally {
            // Runs on success, failure and cancellation.
            isLoading.value = false
        }
    }
    // Dismissing the dialog calls close, which clears the picker's target line.
    KhaiTabletDialog(close) {
        // The state holders themselves are passed, so the content can write the query and the
        // effect above reacts.
        khaiSwapPickerContent(
            text = query,
            loading = isLoading,
            error = errorCause,
            message = error,
            swaps = rows,
            excludedId = product,
            onSelect = pick,
        )
    }
}

// Content of the swap picker dialog: search field, loading bar, error or
// message text, and one button per swap other than the excluded product.
@Composable
private fun khaiSwapPickerContent(
    text: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    message: MutableState<String>,
    swaps: MutableState<List<KhaiSwap>>,
    excludedId: UUID,
    onSelect: (
        com.garnevel.core.model.KhaiSwap,
    ) -> Unit,
) {
    // Each edit writes the shared query state and so restarts the search effect.
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value =
                it
        },
        label = {
            Text(
                "Tìm món thay thế",
            )
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // Shown during the debounce wait and the search itself.
    if (loading.value) {
        LinearProgressIndicator(
            modifier =
                Modifier.fillMaxWidth(),
        )
    }
    // With a stored exception the message shows through DiagnosticText; without one only a
    // non-blank message is shown as plain text.
    if (error.value != null) {
        DiagnosticText(
            message.value,
            cause =
                error.value,
            color = MaterialTheme.colorScheme.error,
        )
    } else if (message.value.isNotBlank()) {
        Text(text = message.value, color = MaterialTheme.colorScheme.error)
    }
    // The line's current product is filtered out so it cannot be picked as its own replacement,
    // and rows are disabled while a search runs.
    swaps.value.filter { it.productId != excludedId }.forEach { swap ->
        OutlinedButton(
            onClick = { onSelect(swap) },
            enabled = !loading.value,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
        ) {
            // Each button shows the replacement's name and its price.
            Text(text = "${swap.name} - ${khaiMoney(swap.price)}")
        }
    }
}

/**
 * Full-size dialog for tablets; dismissing by back or outside tap calls close, and content runs
 * inside a scrollable column.
 */
@Composable
fun KhaiTabletDialog(
    close: () -> Unit,
    content: @Composable (
        ColumnScope.() -> Unit
    ),
) {
    // With the platform default width off, the body's own width limits apply instead of the
    // platform's.
    Dialog(
        onDismissRequest = close,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Close and content are handed to the body, which also shows its own close button.
        tabletDialogBody(close, content)
    }
}

/**
 * Tablet dialog body, 600–860 dp wide and 90% of the screen high: a close button above a
 * scrollable column that holds [content].
 */
@Composable
private fun tabletDialogBody(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.widthIn(min = 600.dp, max = 860.dp).fillMaxHeight(0.9f),
        shape = MaterialTheme.shapes.large,
    ) {
        // 24 dp padding around the close button and the content area.
        Column(Modifier.padding(24.dp)) {
            TextButton(onClick = close, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.kd_close))
            }
            // weight(1f) gives the scroll area all the height left under the close button within
            // the 90% surface.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                content()
            }
        }
    }
}

/** Formats [amount] with two decimals, prefixed by the current currency symbol. */
@Composable
fun khaiMoney(amount: BigDecimal): String =
    LocalCurrencySymbol.current + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
