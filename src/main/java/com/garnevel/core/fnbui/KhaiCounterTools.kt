package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** Keeps the screen on while [keepAwake] is set and restores the view's previous flag on dispose. */
@Composable
fun KeepLiteOrderScreenAwake(keepAwake: Boolean) {
    // Captures the view's current flag before changing it, so dispose can put back whatever value
    // it held.
    val view = LocalView.current
    DisposableEffect(view, keepAwake) {
        val was = view.keepScreenOn
        if (keepAwake) view.keepScreenOn = true
        // Restores only when this run set the flag; with keepAwake false the effect never touches
        // it. Because the effect is keyed on keepAwake, toggling it disposes the old run
        // (restoring) before the new one starts.
        onDispose { if (keepAwake) view.keepScreenOn = was }
    }
}

/**
 * Refund list and rider cash-settlement entry for a store.
 */
@Composable
fun KhaiCounterTools(client: KhaiCounterClient?, store: UUID?, staff: String, showRefunds: Boolean = true) {
    if (client == null || store == null) return  // nothing to show without a client and a store
    // Keyed on store, so switching stores drops the previous store's rows and error instead of
    // showing them under the new store.
    var refundRows by remember(store) { mutableStateOf<List<OrderRequest>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the coroutine
    // below.
    val failedText = stringResource(R.string.kd_counter_tools_failed)
    var loadError by remember(store) { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The refund entry is optional; the rider cash entry is always shown.
        if (showRefunds) KhaiRefundEntry(
            refundRows,
            client,
            staff,
            {
                // Rows are loaded only when KhaiRefundEntry invokes this callback; nothing is
                // fetched on first composition.
                scope.launch {
                    // Clears the previous failure before each attempt, so a success after a
                    // failure leaves no stale message.
                    loadError = ""
                    try {
                        refundRows = client.refunds(store)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that leaving composition cancels the load
                        // quietly rather than showing the failure text.
                        throw e
                    } catch (_: Exception) {
                        loadError = failedText
                    }
                }
            },
            error = loadError,
        )
        KhaiRiderCashEntry(client, store, staff)
    }
}

@Composable
private fun KhaiRiderCashEntry(client: KhaiCounterClient, store: UUID, cashierName: String) {
    // Every piece of state is keyed on store, so a store change closes the dialog and empties the
    // ledger.
    var open by remember(store) { mutableStateOf(false) }
    var ledger by remember(store) { mutableStateOf<List<RiderCash>>(emptyList()) }
    var loading by remember(store) { mutableStateOf(false) }
    var error by remember(store) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reloads the ledger; ignored while a request is in flight.
    fun refreshLedger() {
        // refreshLedger and receiveAction share this flag, so at most one ledger request runs at a
        // time and extra taps are dropped.
        if (loading) return
        loading = true
        error = false
        scope.launch {
            try {
                ledger = client.riderCash(store)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = true
            } finally {
                // Runs on success, failure and cancellation alike, so the flag cannot stay stuck
                // and block later requests.
                loading = false
            }
        }
    }

    // Marks a handover as received, then reloads the ledger; ignored while a request is in flight.
    fun receiveAction(riderId: UUID, handoverId: UUID) {
        if (loading) return
        loading = true
        error = false
        scope.launch {
            try {
                client.receiveRiderCash(store, riderId, handoverId, cashierName)
                // The ledger is fetched again rather than patched locally, so the received
                // handover shows the server's receivedAt. If the receive succeeds but this reload
                // fails, error is set and the old rows stay visible.
                ledger = client.riderCash(store)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = true
            } finally {
                loading = false
            }
        }
    }

    // Every opening triggers a fresh load, so the dialog never relies only on data from an earlier
    // session.
    OutlinedButton(
        onClick = { open = true; refreshLedger() },
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("Rider cash") }
    if (open) {
        KhaiTabletDialog(close = { open = false }) {
            Text(stringResource(R.string.kd_rider_cash_title), style = MaterialTheme.typography.headlineSmall)
            if (error) Text(stringResource(R.string.kd_counter_tools_failed), color = MaterialTheme.colorScheme.error)
            // While loading, the previous rows still render below the loading text. The empty
            // message appears only after a load finished without error.
            when {
                loading -> Text(stringResource(R.string.kd_rider_cash_loading))
                ledger.isEmpty() && !error -> Text(stringResource(R.string.kd_rider_cash_empty))
            }
            ledger.forEach { staff ->
                key(staff.id) {
                    Text(staff.name, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.kd_rider_cash_held, staff.heldSen.asSettlementMoney()))
                    staff.handovers.forEach { handover ->
                        key(handover.id) {
                            Text(stringResource(R.string.kd_rider_cash_declared, handover.amountSen.asSettlementMoney(), handover.declaredAt.asSettlementDate()))
                            // A handover with receivedAt shows who received it, or only the time
                            // if no name is known. Without receivedAt it gets a button instead.
                            handover.receivedAt?.let { at ->
                                val receivedBy = handover.receivedByName?.let { stringResource(R.string.kd_rider_cash_received, it, at.asSettlementDate()) }
                                    ?: stringResource(R.string.kd_rider_cash_received_at, at.asSettlementDate())
                                Text(receivedBy)
                            } ?: OutlinedButton(
                                onClick = { receiveAction(staff.id, handover.id) },
                                enabled = !loading,
                            ) { Text(stringResource(R.string.kd_rider_cash_received_button)) }
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Composable because it reads the currency CompositionLocal. Amounts are in hundredths: 12345
 * becomes 123.45 before NumberFormats.money formats it.
 */
@Composable
private fun Long.asSettlementMoney(): String =
    LocalCurrencySymbol.current + NumberFormats.money(BigDecimal.valueOf(this, 2))

/**
 * Parses an offset timestamp, moves it to the device's zone and formats it in the short localized
 * style. Any parse failure returns the original string unchanged instead of throwing.
 */
private fun String.asSettlementDate(): String = runCatching {
    OffsetDateTime.parse(this)
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
}.getOrElse { this }
