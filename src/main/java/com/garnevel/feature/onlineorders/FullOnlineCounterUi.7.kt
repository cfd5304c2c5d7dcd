/*
 * Renders the detail card for one online order request, choosing its sections and buttons from the
 * FullOnlineMode and the request's current status. FullOnlineOrderContent stacks a header, the
 * money summary, an optional error message, a mode-specific item list, the timeline, notes and the
 * rider payout, then an action bar whose buttons call OnlineOrdersViewModel to accept, reject,
 * answer retail lines or advance the status. Dialog flags, the chosen reject reason and note, and
 * the picked line ids are Compose state keyed by request.id, so they reset whenever a different
 * request is shown. FullOnlineMoneySummary shows at most one payment line, testing pay-at-pickup,
 * cash methods, verified payment and an unpaid label in that order. Small OrderRequest and Instant
 * extensions sort requests into pickup, dine-in or delivery and format times.
 */
package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.khaiUnpaidPaymentLabel
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Business layout the card is drawn for; each value picks its own item list composable and its own
 * action-bar rules in FullOnlineOrderContent.
 */
enum class FullOnlineMode {
    Cafe,
    Restaurant,
    Retail,
    Buffet,
}

/**
 * Hands the status straight to fullKhaiProcessToastRes and returns its resource id unchanged.
 */
internal fun khaiProcessToastRes(status: OrderRequestStatus): Int =
    fullKhaiProcessToastRes(status)

/**
 * True only for a non-delivery request with no tableId and a tableNumber that is null or not
 * positive; for example tableId null with tableNumber 0 gives true, while tableNumber 5 gives
 * false.
 */
internal fun OrderRequest.isCafePickupWithoutTable(): Boolean =
    !isDelivery && tableId == null && (tableNumber ?: 0) <= 0

/**
 * Complement of the pickup check among non-delivery requests, so any non-delivery request with a
 * tableId or a positive tableNumber counts as dine-in.
 */
internal fun OrderRequest.isCafeDineIn(): Boolean = !isDelivery && !isCafePickupWithoutTable()

/**
 * Needs the delivery flag and a deliveryType equal to "delivery" in any letter case; a null
 * deliveryType makes the comparison null, which is not equal to true, so the result is false.
 */
internal fun OrderRequest.isPosDelivery(): Boolean = isDelivery &&
    deliveryType?.equals("delivery", ignoreCase = true) == true

/**
 * Converts through the device's default zone and prints 24-hour time, so an instant at 14:05 local
 * time gives "14:05"; the same instant reads differently on a device set to another zone.
 */
internal fun Instant.formatRequestTime(): String {
    val zone = ZoneId.systemDefault()
    return DateTimeFormatter.ofPattern("HH:mm").format(atZone(zone).toLocalTime())
}

/**
 * Builds the whole order card; compact shrinks padding and spacing and hides the retail headline
 * and the timeline, and localMessage, when non-null, appears as an error banner under the money
 * summary.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FullOnlineOrderContent(
    request: OrderRequest,
    status: OrderRequestStatus,
    mode: FullOnlineMode,
    model: OnlineOrdersViewModel,
    onOpenSlip: () -> Unit,
    compact: Boolean = false,
    localMessage: String? = null,
) {
    // lines may be null, so every later use goes through a safe call or a non-null check.
    val lines = rememberOnlineUiLines(request, status)
    // The rider payout card needs both a positive payRiderSen and a status in
    // onlineOrderActiveStatuses; a positive amount on a finished order shows only the summary
    // line.
    val showPayRider = request.payRiderSen > 0 && status in onlineOrderActiveStatuses
    val showFullActions = mode == FullOnlineMode.Restaurant
    // Branches are tried top to bottom and the first match wins: Restaurant always shows the bar,
    // PENDING shows it in every mode, Cafe shows it while CONFIRMED, PREPARING or READY, and
    // Buffet and Retail always show it.
    val showActionBar = when {
        showFullActions -> true
        status == OrderRequestStatus.PENDING -> true
        mode == FullOnlineMode.Cafe &&
            status in setOf(
                OrderRequestStatus.CONFIRMED,
                OrderRequestStatus.PREPARING,
                OrderRequestStatus.READY,
            ) -> true
        mode == FullOnlineMode.Buffet -> true
        mode == FullOnlineMode.Retail -> true
        // Handover / complete for Cafe and Retail.
        (mode == FullOnlineMode.Cafe || mode == FullOnlineMode.Retail) &&
            lines?.advanceLabel != null -> true
        else -> false
    }
    // Either notes flag opens the row, but the row's content is always prepNotesText.
    val showNotes = request.hasPrepNotes || request.hasMenuNotes

    // Keying remember on request.id drops a half-filled reject dialog and any picked lines when
    // the card is reused for another request.
    var showReject by remember(request.id) { mutableStateOf(false) }
    var rejectReason by remember(request.id) { mutableStateOf<OrderRejectReason?>(null) }
    var rejectReasonMissing by remember(request.id) { mutableStateOf(false) }
    var rejectNote by remember(request.id) { mutableStateOf("") }
    // Ids of the item lines picked for a Retail handover; they are sent to answerRetailLines and
    // decide the accept button's label.
    var tablePickLines by remember(request.id) { mutableStateOf(emptySet<UUID>()) }
    var showPartialTable by remember(request.id) { mutableStateOf(false) }
    // Opens the pay-at-pickup confirmation that stands in for a direct advance when
    // FullCashPickup.handoverInsteadOf applies.
    var showPayAtPickupHandover by remember(request.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
    ) {
        OnlineRequestHeader(request, compact, status, mode)
        FullOnlineMoneySummary(request)
        localMessage?.let { msg ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Text(
                    text = msg,
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The retail headline and detail each appear only when lines and that field are non-null,
        // and only in the full layout.
        if (!compact && mode == FullOnlineMode.Retail) {
            lines?.headline?.let { headline ->
                Text(
                    text = headline,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            lines?.detail?.let { detail ->
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Buffet reuses the Restaurant label list and sets buffetSeatReadiness only for delivery
        // requests whose status is still active.
        when (mode) {
            FullOnlineMode.Cafe ->
                CafeRequestItems(
                    request = request,
                    model = model,
                    compact = compact,
                    onOpenSlip = onOpenSlip,
                )
            // khaiPickup marks an active non-delivery order; retailKhaiHandover holds only for an
            // isKhaiDelivery request that is CONFIRMED.
            FullOnlineMode.Retail ->
                RetailRequestItems(
                    request = request,
                    model = model,
                    compact = compact,
                    onOpenSlip = onOpenSlip,
                    khaiPickup = !request.isDelivery &&
                        status in onlineOrderActiveStatuses,
                    retailKhaiHandover = request.isKhaiDelivery &&
                        status == OrderRequestStatus.CONFIRMED,
                )
            FullOnlineMode.Restaurant ->
                RestaurantRequestLabels(
                    request = request,
                    model = model,
                    compact = compact,
                    onOpenSlip = onOpenSlip,
                )
            FullOnlineMode.Buffet ->
                RestaurantRequestLabels(
                    request = request,
                    model = model,
                    compact = compact,
                    onOpenSlip = onOpenSlip,
                    buffetSeatReadiness = request.isDelivery &&
                        status in onlineOrderActiveStatuses,
                )
        }
        // The timeline appears only in the full layout and only when there is a table, a
        // reservation time, a desired prep time or a READY status, yet the card inside is always
        // drawn compact.
        if (!compact && (request.tableNumber != null ||
                request.reservationTime != null ||
                request.desiredPrepTime != null ||
                status == OrderRequestStatus.READY)
        ) {
            RequestTimelineCard(request, status, compact = true)
        }
        if (showNotes) {
            NotesRow(
                title = stringResource(R.string.full_online_menu_notes_title),
                content = request.prepNotesText,
            )
        }
        if (showPayRider) {
            FullPayRiderCard(sen = request.payRiderSen, mode = mode)
        }
        if (showActionBar) {
            // Inside the bar the when takes the first matching branch, so a PENDING request never
            // reaches the Cafe step buttons or the generic advance button.
            OnlineUiActionBar {
                when {
                    status == OrderRequestStatus.PENDING -> {
                        // khaiKitchenPickup also covers Restaurant self-pickup, but it is combined
                        // with a Cafe check below, so the automation id is attached only in Cafe
                        // mode.
                        val khaiKitchenPickup = mode == FullOnlineMode.Cafe ||
                            (mode == FullOnlineMode.Restaurant && request.khaiSelfPickup)
                        // Recomputed on every recomposition and passed as the customer hint when a
                        // Retail Khai delivery is accepted.
                        val retailHandoverHint = fullRetailHandoverHint(request)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = { showReject = true },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.onl_reject)) }
                            // A Retail Khai delivery is answered line by line with the current
                            // picks, which may be an empty set; every other request goes through
                            // model.accept.
                            Button(
                                onClick = {
                                    if (mode == FullOnlineMode.Retail && request.isKhaiDelivery) {
                                        model.answerRetailLines(
                                            request,
                                            tablePickLines,
                                            retailHandoverHint,
                                        )
                                    } else {
                                        model.accept(request)
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .then(
                                        if (khaiKitchenPickup && mode == FullOnlineMode.Cafe) {
                                            Modifier.automationId("kdPrintAndSend")
                                        } else {
                                            Modifier
                                        },
                                    ),
                            ) {
                                // For Retail with picks, the label compares counts only: with 3
                                // items and 3 picked ids it uses the onl_reject text, with 1
                                // picked it uses the send-change text; without picks
                                // FullCashPickup.acceptLabel chooses, using Cook for Buffet and
                                // Plain otherwise, with onl_accept as the default.
                                Text(
                                    stringResource(
                                        if (mode == FullOnlineMode.Retail &&
                                            tablePickLines.isNotEmpty()
                                        ) {
                                            if (tablePickLines.size == request.items.size) {
                                                R.string.onl_reject
                                            } else {
                                                com.garnevel.core.fnbui.R.string.kd_send_change_to_customer
                                            }
                                        } else {
                                            FullCashPickup.acceptLabel(
                                                mode = if (mode == FullOnlineMode.Buffet) {
                                                    CashPickupAccept.Cook
                                                } else {
                                                    CashPickupAccept.Plain
                                                },
                                                request = request,
                                                default = R.string.onl_accept,
                                            )
                                        },
                                    ),
                                )
                            }
                        }
                        // Retail orders that are not Khai deliveries get a button opening the
                        // partial handover dialog, while Khai deliveries get the inline toggle
                        // card below instead.
                        if (mode == FullOnlineMode.Retail && !request.isKhaiDelivery) {
                            OutlinedButton(
                                onClick = { showPartialTable = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.full_online_partial_table_action)) }
                        }
                        if (mode == FullOnlineMode.Retail && request.isKhaiDelivery) {
                            KhaiRetailPartialHandoverCard(
                                request = request,
                                selectedLineIds = tablePickLines,
                                onToggleLine = { lineId ->
                                    tablePickLines = if (lineId in tablePickLines) {
                                        tablePickLines - lineId
                                    } else {
                                        tablePickLines + lineId
                                    }
                                },
                            )
                        }
                        // The dialog stays open after confirming; it closes only on dismiss or the
                        // close button, unless the card itself leaves composition.
                        if (showReject) {
                            AlertDialog(
                                onDismissRequest = { showReject = false },
                                title = { Text(stringResource(R.string.onl_reject)) },
                                text = {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(stringResource(R.string.order_reject_reason_title))
                                        // Reasons are laid out two per row, so five reasons give
                                        // rows of 2, 2 and 1.
                                        OrderRejectReason.entries.chunked(2).forEach { row ->
                                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                                row.forEach { reason ->
                                                    FilterChip(
                                                        selected = rejectReason == reason,
                                                        onClick = { rejectReason = reason },
                                                        label = {
                                                            Text(
                                                                stringResource(
                                                                    reason.labelRes(org.cugnepos.core.storecore.domain.business.HospitalityType.FB),
                                                                ),
                                                            )
                                                        },
                                                        modifier = Modifier.weight(1f),
                                                    )
                                                }
                                                // The spacer fills the empty half so a lone chip in
                                                // the last row keeps the same width as the chips
                                                // above it.
                                                if (row.size == 1) Spacer(Modifier.weight(1f))
                                            }
                                        }
                                        OutlinedTextField(
                                            value = rejectNote,
                                            onValueChange = { rejectNote = it },
                                            label = { Text(stringResource(R.string.order_reject_reason_note)) },
                                            modifier = Modifier.fillMaxWidth(),
                                            singleLine = false,
                                        )
                                    }
                                },
                                confirmButton = {
                                    Button(
                                        onClick = {
                                            val r = rejectReason
                                            if (r == null) {
                                                // Without a chosen reason nothing is sent to the
                                                // model; only this flag is set.
                                                rejectReasonMissing = true
                                            } else {
                                                // The note is trimmed and a blank note becomes null,
                                                // so "  " sends null and " late " sends "late".
                                                model.reject(request, r, rejectNote.trim().ifBlank { null })
                                            }
                                        },
                                    ) { Text(stringResource(R.string.onl_reject)) }
                                },
                                dismissButton = {
                                    TextButton(onClick = { showReject = false }) {
                                        Text(stringResource(R.string.onl_close))
                                    }
                                },
                            )
                        }
                        // The dialog is composed on every Retail PENDING pass and its visibility
                        // comes from isOpen; the lambda's status parameter is the dialog's own
                        // choice, shadowing the card's status, and a null choice sends a null
                        // hint.
                        if (mode == FullOnlineMode.Retail) {
                            FullRetailPartialHandoverDialog(
                                isOpen = showPartialTable,
                                request = request,
                                onDismiss = { showPartialTable = false },
                                onConfirm = { lineIds, status ->
                                    model.answerRetailLines(
                                        request,
                                        lineIds,
                                        status?.customerHintFor(request),
                                    )
                                },
                            )
                        }
                    }
                    // Cafe moves through fixed steps, CONFIRMED to PREPARING and PREPARING to
                    // READY, each with its own automation id.
                    status == OrderRequestStatus.CONFIRMED && mode == FullOnlineMode.Cafe -> {
                        AutomationButton(id = "kdPrepStart", label = "Start Prep", onClick = {
                            model.advance(request, OrderRequestStatus.PREPARING)
                        }, modifier = Modifier.fillMaxWidth())
                    }
                    status == OrderRequestStatus.PREPARING && mode == FullOnlineMode.Cafe -> {
                        AutomationButton(id = "kdPrepReady", label = "Mark Ready", onClick = {
                            model.advance(request, OrderRequestStatus.READY)
                        }, modifier = Modifier.fillMaxWidth())
                    }
                    // Catch-all for any other state where lines offers an advance label; the
                    // non-null check lets lines be used directly inside this branch.
                    lines?.advanceLabel != null -> {
                        val nextSt = lines.nextStatus
                        // Worked out during composition only to decide whether the handover dialog
                        // is composed; the click handler runs the same check again for the current
                        // next status.
                        val handoverInsteadOf = nextSt != null && FullCashPickup.handoverInsteadOf(request, nextSt)
                        // Only Cafe and Buffet give the advance button an automation id; every
                        // other mode passes null.
                        val advanceAutomationId = when {
                            mode == FullOnlineMode.Cafe -> "kdAdvanceReady"
                            mode == FullOnlineMode.Buffet -> "kdAdvanceDelivered"
                            else -> null
                        }
                        AutomationButton(
                            id = advanceAutomationId,
                            label = lines.advanceLabel,
                            onClick = {
                                val next = nextSt ?: return@AutomationButton
                                if (FullCashPickup.handoverInsteadOf(request, next)) {
                                    showPayAtPickupHandover = true
                                } else {
                                    model.advance(request, next)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (mode == FullOnlineMode.Buffet) {
                                        // Buffet tags the button with
                                        // BuffetSeatReadiness.COMPLETE_TAG so tests can find the
                                        // complete action.
                                        Modifier.testTag(BuffetSeatReadiness.COMPLETE_TAG)
                                    } else {
                                        Modifier
                                    },
                                ),
                            icon = Icons.Default.CheckCircle,
                            emphasize = true,
                        )
                        // onConfirm closes the dialog before advancing, so the advance runs only
                        // after the cashier confirms the pay-at-pickup handover.
                        if (handoverInsteadOf && nextSt != null) {
                            PayAtPickupHandoverDialog(
                                request = request,
                                nextStatus = nextSt,
                                isOpen = showPayAtPickupHandover,
                                onDismiss = { showPayAtPickupHandover = false },
                                onConfirm = {
                                    showPayAtPickupHandover = false
                                    model.advance(request, nextSt)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows how the customer pays, or has paid, plus a separate rider payout line.
 */
@Composable
private fun FullOnlineMoneySummary(request: OrderRequest) {
    // Read before the when because only its fourth branch uses it.
    val unpaidLabel = khaiUnpaidPaymentLabel(request)
    // Checks run in order and the first match wins; when none match no payment line is drawn,
    // though the rider line below can still appear.
    when {
        FullCashPickup.showsPayAtPickup(request) -> {
            Text(
                payAtPickupText(request),
                modifier = Modifier.automationId("onlinePaymentSummary"),
                fontWeight = FontWeight.Bold,
            )
        }
        // The method must equal "Cash" or "CashOnDelivery" exactly, with the same letter case; the
        // slip text is the paid one if verified, then pickup for non-delivery, then self-delivery
        // when khaiSelfDelivery is set, else the courier delivery text, each filled with
        // grandTotal.
        request.paymentMethod in setOf("Cash", "CashOnDelivery") -> {
            val slipRes = if (request.isPaymentVerified) {
                com.garnevel.core.fnbui.R.string.oot_slip_paid
            } else if (!request.isDelivery) {
                com.garnevel.core.fnbui.R.string.oot_slip_cash_pickup
            } else if (request.khaiSelfDelivery) {
                com.garnevel.core.fnbui.R.string.oot_slip_cash_self_delivery
            } else {
                com.garnevel.core.fnbui.R.string.oot_slip_cash_delivery
            }
            Text(
                text = stringResource(slipRes, moneyText(request.grandTotal)),
                modifier = Modifier.automationId("onlinePaymentSummary"),
                fontWeight = FontWeight.Bold,
            )
        }
        // Verified payments by any other method show the paid text, a " - " separator and the
        // method name.
        request.isPaymentVerified -> {
            Text(
                text = stringResource(com.garnevel.core.fnbui.R.string.oot_slip_paid) +
                    " - " + onlinePaymentMethodText(request),
                modifier = Modifier.automationId("onlinePaymentSummary"),
                fontWeight = FontWeight.Bold,
            )
        }
        unpaidLabel != null -> {
            val methodText = onlinePaymentMethodText(request)
            val statusText = stringResource(unpaidLabel)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .automationId("onlinePaymentSummary"),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                // A blank method text leaves only the status text, with no leading separator.
                Text(
                    text = if (methodText.isBlank()) statusText else "$methodText - $statusText",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    // payRiderSen is a whole count of sen, and movePointLeft(2) turns it into currency units, so
    // 1250 is shown as 12.50.
    if (request.payRiderSen > 0) {
        val riderText = stringResource(com.garnevel.core.fnbui.R.string.oot_slip_give_rider)
        val riderAmount = moneyText(BigDecimal(request.payRiderSen).movePointLeft(2))
        Text(
            text = "$riderText $riderAmount",
            modifier = Modifier.automationId("onlineGiveRider"),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
