package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.LocalDiagnosticPresenter
import java.util.UUID
import kotlinx.coroutines.launch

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
    val pending = request.status == OrderRequestStatus.Pending

    val scope = rememberCoroutineScope()
    // This is read during composition and captured by the click handler's coroutine below.
    val hasDiagnosticPresenter = LocalDiagnosticPresenter.current != null
    // These states are keyed on the order id, so showing a different order starts with fresh
    // choices, errors and notes.
    var busy by remember(request.orderRequestId) { mutableStateOf(false) }
    var error by remember(request.orderRequestId) { mutableStateOf("") }
    // The failure behind [error], kept so it can be shown as a diagnostic.
    var errorCause by remember(request.orderRequestId) { mutableStateOf<Throwable?>(null) }
    var hint by remember(request.orderRequestId) { mutableStateOf("") }
    // Set once a decision has gone out; the controls give way to the summary until the
    // order's status or changes move.
    var appliedLocally by remember(request.orderRequestId, request.status, request.changes) { mutableStateOf(false) }
    var showReasons by remember(request.orderRequestId) { mutableStateOf(false) }
    var reason by remember(request.orderRequestId) { mutableStateOf("IngredientFinished") }
    var note by remember(request.orderRequestId) { mutableStateOf("") }
    // Unlike soldOutChecked, this starts empty. It is filled only from the per-line checkbox shown
    // under a "Cant" or "Swap" line.
    val soldOutProducts = remember(request.orderRequestId) { mutableStateOf<Set<UUID>>(emptySet()) }
    // Every product of the order starts ticked for an ingredient-finished rejection.
    val soldOutChecked = remember(request.orderRequestId) { mutableStateOf(request.items.map { it.productId }.toSet()) }
    // Lines without a lineId get no decision, so they cannot be changed. The list is rebuilt when
    // the items change, which drops any choices already made.
    val decisions = remember(request.orderRequestId, request.items) {
        mutableStateOf(request.items.mapNotNull { it.lineId?.let { id -> KhaiDecision(id) } })
    }
    var swapTarget by remember(request.orderRequestId) { mutableStateOf<OrderLine?>(null) }

    val changesUnavailable = stringResource(R.string.kd_changes_unavailable)
    val lineChangesUnavailable = stringResource(R.string.kd_line_changes_unavailable)
    val tapAcceptText = stringResource(R.string.kd_all_make_tap_accept)

    // Controls are disabled while a call runs, while the host is busy, or once a
    // decision has been sent.
    val canAct = !busy && !hostBusy && !appliedLocally

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showHeader) {
            Text(
                text = "${request.orderNo ?: ""}, ${request.customerName}",
                style = MaterialTheme.typography.titleLarge,
            )
            KhaiOrderBadge(request)
        }
        // A resolution reason is shown only when it is not blank.
        request.resolutionReason?.takeIf { it.isNotBlank() }?.let { Text(it) }

        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        if (!request.waitingForCustomer && !appliedLocally) {
            if (pending) {
                if (!showReasons) {
                    request.items.forEachIndexed { index, line ->
                        Text(
                            text = "${line.quantity.stripTrailingZeros().toPlainString()} x ${line.name}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        val decision = decisions.value.firstOrNull { it.lineId == line.lineId }
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The verb strings are both the stored decision values and part of the
                            // test tags, for example "khai-0-Make".
                            listOf("Make" to R.string.kd_make_it, "Cant" to R.string.kd_can_t, "Swap" to R.string.kd_swap).forEach { (verb, label) ->
                                FilterChip(
                                    selected = decision?.decision == verb,
                                    onClick = verb@{
                                        // A line with no id cannot carry a decision, so the tap
                                        // only reports that changes are unavailable for it.
                                        val lineId = line.lineId ?: run {
                                            error = lineChangesUnavailable
                                            return@verb
                                        }
                                        error = ""
                                        errorCause = null
                                        // A swap needs the counter to search for a replacement.
                                        if (verb == "Swap") {
                                            if (client == null) {
                                                error = changesUnavailable
                                            } else {
                                                swapTarget = line
                                            }
                                            return@verb
                                        }
                                        // Picking "Make" or "Cant" replaces any swap chosen
                                        // earlier for this line, because the swap is reset to
                                        // null.
                                        decisions.value = decisions.value.map {
                                            if (it.lineId == lineId) KhaiDecision(it.lineId, verb, null) else it
                                        }
                                        // The accept hint appears only while every line is "Make",
                                        // since accepting then sends nothing to the counter.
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
                        decision?.swap?.let { Text("${it.name} - ${khaiMoney(it.price)}") }
                        if (decision?.decision == "Cant" || decision?.decision == "Swap") {
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Checkbox(
                                    checked = soldOutProducts.value.contains(line.productId),
                                    onCheckedChange = {
                                        soldOutProducts.value = if (it) soldOutProducts.value + line.productId
                                            else soldOutProducts.value - line.productId
                                    },
                                    enabled = canAct && client != null,
                                    modifier = Modifier.testTag("khai-$index-soldOut"),
                                )
                                Text(
                                    stringResource(R.string.kd_also_mark_sold_out_on_the_menu, line.name),
                                )
                            }
                        }
                    }
                } else {
                    // The first value of each triple is the reason key passed to client.reject.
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
                                detail?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    // Product checkboxes are shown only for the ingredient-finished reason.
                    if (reason == "IngredientFinished") {
                        // Lines that share a product would otherwise show as several
                        // checkboxes for the same product.
                        request.items.distinctBy { it.productId }.forEach { line ->
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Checkbox(
                                    checked = line.productId in soldOutChecked.value,
                                    onCheckedChange = {
                                        soldOutChecked.value = if (it) soldOutChecked.value + line.productId
                                            else soldOutChecked.value - line.productId
                                    },
                                    enabled = canAct && client != null,
                                )
                                Text(line.name)
                            }
                        }
                    }
                    Text(
                        if (!request.isPaymentVerified && !request.hasPaymentSlip) {
                            stringResource(R.string.kd_not_paid_yet_nothing_to_refund)
                        } else {
                            stringResource(R.string.kd_they_already_paid_you_you_must_refund_it_and_the_app_asks_you_to_attach_the_transfer_slip, khaiMoney(request.grandTotal))
                        },
                    )
                }

                // The note field appears when rejecting or when any line is not "Make".
                val hasChanges = decisions.value.any { it.decision != "Make" }
                val needsReply = showReasons || hasChanges
                if (needsReply) {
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
                // The host's cause is used only when the counter has neither a message nor a cause
                // of its own. This keeps a host cause from being paired with a counter message.
                val displayedCause = if (error.isBlank() && errorCause == null) hostErrorCause else errorCause
                if (displayedError.isBlank() && displayedCause == null) {
                    if (hint.isNotBlank()) {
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
                    // This button toggles between the reason list and the line choices. Without a
                    // client it reports an error and the reason list stays closed.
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

                    // With no client the button stays enabled, and the click reports the error
                    // instead. A proposal must pass KhaiCounter.canPropose. An ingredient-finished
                    // rejection needs at least one product ticked.
                    val submitEnabled = canAct && (client == null || (
                        (!needsReply || showReasons || KhaiCounter.canPropose(request, decisions.value)) &&
                        (!showReasons || reason != "IngredientFinished" || soldOutChecked.value.isNotEmpty())
                    ))
                    Button(
                        onClick = clicked@{
                            // canAct is checked again at click time, so a tap that arrives as the
                            // controls disable does not start a second call.
                            if (!canAct) return@clicked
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
                                onAccept()
                                return@clicked
                            }
                            // Old errors and the hint are cleared before the call, so only its own
                            // outcome is shown.
                            busy = true
                            error = ""
                            errorCause = null
                            hint = ""
                            scope.launch {
                                runCatching {
                                    if (showReasons) {
                                        // Ticked products are sent only for an ingredient-finished
                                        // rejection. Other reasons send an empty set even if boxes
                                        // were ticked earlier.
                                        val finished = if (reason == "IngredientFinished") soldOutChecked.value else emptySet()
                                        client.reject(request, reason, note, finished, staff)
                                    } else {
                                        client.propose(request, decisions.value, note, soldOutProducts.value, staff)
                                    }
                                }.onSuccess {
                                    // This hides the controls behind the change summary. They come
                                    // back only when the order's status or changes change, because
                                    // those are the keys of appliedLocally.
                                    appliedLocally = true
                                    onChanged()
                                }.onFailure {
                                    error = it.message ?: it.toString()
                                    // The throwable is kept only when a diagnostic presenter
                                    // exists. Otherwise just the message is shown.
                                    errorCause = if (hasDiagnosticPresenter) it else null
                                }
                                // This runs after both success and failure, so the controls
                                // re-enable either way.
                                busy = false
                            }
                        },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("khaiSubmit"),
                        enabled = submitEnabled,
                    ) {
                        // The reject label takes priority over a custom accept label while the
                        // reason list is open.
                        when {
                            showReasons -> Text(stringResource(R.string.kd_reject_whole_order))
                            acceptLabel != null -> Text(acceptLabel)
                            else -> Text(stringResource(R.string.kd_accept))
                        }
                    }
                }
            }
        } else {
            // This branch covers orders waiting for the customer and orders just decided here. It
            // shows the proposed changes instead of controls.
            request.changes?.let { change ->
                change.lines.forEach { line ->
                    val item = request.items.firstOrNull { it.lineId == line.lineId }
                    // A change line with no matching order item shows with an empty name.
                    val name = item?.name ?: ""
                    // Any unknown decision value is shown as "Make".
                    val text = when (line.decision) {
                        "Make" -> stringResource(R.string.kd_make_it)
                        "Swap" -> stringResource(R.string.kd_swap)
                        "Cant" -> stringResource(R.string.kd_can_t)
                        else -> stringResource(R.string.kd_make_it)
                    }
                    val details = line.swap?.let { "${it.name} - ${khaiMoney(it.price)}" }.orEmpty()
                    Text("$name: $text $details")
                }
                change.note?.let { Text(it) }
                Text("${stringResource(R.string.kd_new_food_total)}: ${khaiMoney(change.newFoodTotal)}")
            }
        }
    }

    // The picker sits outside the column. Confirming marks the line as "Swap" with the chosen
    // replacement. Dismissing leaves the line's decision as it was.
    swapTarget?.let { line ->
        KhaiSwapPicker(
            request.storeId,
            line.productId,
            client,
            search,
            { swap ->
                decisions.value = decisions.value.map {
                    if (it.lineId == line.lineId) KhaiDecision(it.lineId, "Swap", swap) else it
                }
                swapTarget = null
            },
            { swapTarget = null },
        )
    }
}
