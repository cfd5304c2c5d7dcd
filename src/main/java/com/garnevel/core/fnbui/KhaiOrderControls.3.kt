package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Part of KhaiOrderControls: small state readers and writers, the launcher that runs a client
// action in a coroutine, the click handlers, and the label of the confirm button.
// The writers below are declared in other parts of KhaiOrderControls:
//   private fun writeString(state: MutableState<String>, value: String)
//   private fun writeThrowable(state: MutableState<Throwable?>, value: Throwable?)
//   private fun writeUuidSet(state: MutableState<Set<UUID>>, value: Set<UUID>)
//   private fun writeDecisions(state: MutableState<List<KhaiDecision>>, value: List<KhaiDecision>)
//   private fun writeOrderLine(state: MutableState<OrderLine>, value: OrderLine)
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun readThrowable(state: MutableState<Throwable?>): Throwable? = state.value

private fun readUuidSet(state: MutableState<Set<UUID>>): Set<UUID> = state.value

private fun readDecisions(state: MutableState<List<KhaiDecision>>): List<KhaiDecision> = state.value

private fun readOrderLine(state: MutableState<OrderLine>): OrderLine = state.value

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
    val currentClient = client
    // The client check comes before the enabled check, so the no-client message appears even when
    // the control is disabled.
    if (currentClient == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noClientMessage)
        return
    }
    // When disabled, existing notice and error text are left as they are.
    if (!enabled) return

    writeBoolean(busy, true)
    writeThrowable(errorCause, null)
    writeString(error, "")
    writeString(notice, "")
    scope.launch {
        try {
            block(currentClient)
            // Submitted is set only after the block returns without throwing, and before onChanged
            // runs.
            writeBoolean(submitted, true)
            onChanged()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // The exception itself is kept only when diagnostics are retained.
            writeThrowable(errorCause, if (retainDiagnostics) e else null)
            // A blank or missing message falls back to toString(), so the error text is never
            // empty after a failure.
            writeString(error, e.message?.takeIf { it.isNotBlank() } ?: e.toString())
        } finally {
            writeBoolean(busy, false)
        }
    }
}

private fun onQueryChange(query: String, queryState: MutableState<String>) {
    writeString(queryState, query)
}

private fun toggleSelection(
    line: OrderLine,
    selectedState: MutableState<Set<UUID>>,
    selected: Boolean,
) {
    // Selection is keyed by productId, so lines sharing a product are selected together, and
    // adding an id already present changes nothing.
    writeUuidSet(
        selectedState,
        if (selected) readUuidSet(selectedState) + line.productId else readUuidSet(selectedState) - line.productId,
    )
}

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
    if (client == null) {
        writeString(notice, "")
        writeThrowable(errorCause, null)
        writeString(error, noClientMessage)
        return
    }
    // Decisions are matched by lineId, so a line without one cannot be swapped or decided.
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
            writeOrderLine(swapLine, line)
        }
        "Make" -> {
            writeThrowable(errorCause, null)
            writeString(error, "")
            // A line already marked Make leaves decisions untouched; the all-made notice shows
            // only if every decision is Make, which also holds for an empty list.
            if (decision?.decision == "Make") {
                val proposedLabel = if (readDecisions(decisions).all { it.decision == "Make" }) {
                    allMadeNotice
                } else {
                    ""
                }
                writeString(notice, proposedLabel)
            } else {
                writeString(notice, "")
                // Marking a line clears the notice, even when this change makes every decision
                // Make.
                writeDecisions(decisions, readDecisions(decisions).map {
                    if (it.lineId == line.lineId) KhaiDecision(it.lineId, "Make") else it
                })
            }
        }
        else -> {
            writeThrowable(errorCause, null)
            writeString(error, "")
            writeString(notice, "")
            // Any other action string is stored as the decision for the matching line; if no
            // decision has this lineId, the list is unchanged.
            writeDecisions(decisions, readDecisions(decisions).map {
                if (it.lineId == line.lineId) KhaiDecision(it.lineId, action) else it
            })
        }
    }
}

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
        // Reject mode flips only when a client exists.
        writeBoolean(rejecting, !readBoolean(rejecting))
    }
}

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
    // Rejecting takes precedence over isChange, matching the order used for the button label.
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
        // Accepting calls onAccept directly, with no client check and without setting busy.
        onAccept()
    }
}

@Composable
private fun RowScope.confirmButtonLabel(
    request: OrderRequest,
    isChange: Boolean,
    acceptLabel: String?,
    rejecting: MutableState<Boolean>,
) {
    Text(
        when {
            // The order of these branches has to match onConfirm so the label names the action
            // that runs.
            readBoolean(rejecting) -> stringResource(R.string.kd_reject_and_tell, request.customerName)
            isChange -> stringResource(R.string.kd_send_change_to_customer)
            acceptLabel == null -> stringResource(R.string.kd_accept)
            else -> acceptLabel
        },
    )
}
