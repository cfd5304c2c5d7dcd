/*
 * Renders the receipt list screen: a title, the till takings bar, a day-range picker, a search
 * field, and a list area that shows a spinner, an empty message or receipt entries. All displayed
 * values come from the view model's state flow, and user input such as range, search and dismiss
 * goes back through view model methods. Each ON_RESUME asks the view model to reload through
 * onAppear and refreshTakings. While the state holds a selected receipt, a modal bottom sheet
 * shows ReceiptDetail, whose change-payment action starts the view model's correction flow. That
 * flow's own state drives ChangePaymentSheet, while ReceiptRow lays out a single receipt summary
 * card.
 */
package com.garnevel.service.lite.ui.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.ChangePaymentSheet
import com.garnevel.core.posui.receipts.PaymentChannelBadge
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.core.posui.receipts.ReceiptDayPicker
import com.garnevel.core.posui.receipts.receiptSaleStamp
import com.garnevel.core.posui.receipts.TillTakingsBar
import com.garnevel.feature.refund.ReceiptRefund
import com.garnevel.service.lite.R

import java.time.ZoneId

/**
 * When a caller passes no onRefund, it defaults to a no-op, so the refund button then only closes
 * the detail sheet.
 */
@Composable
fun ReceiptListScreen(
    vm: ReceiptListViewModel,
    onBack: () -> Unit,
    onRefund: (Receipt) -> Unit = {},
) {
    // The State holder is kept alongside the delegated value because it is passed to each list
    // item's content. Reading through `state` makes this composable recompose on every state
    // change.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder

    // Refresh ทุกครั้งที่กลับมาโฟกัสหน้า (จบบิล → กลับ → ต้องเห็นยอดใหม่)
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so the observer is set up again if a different
    // owner is provided.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.onAppear()
                vm.refreshTakings()
            }
        }
        // Registration happens inside the effect so it follows the effect's key rather than
        // running on every recomposition.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverEffect(lifecycleOwner, observer)
    }

    // The header rows keep their natural height, and the list Box below takes whatever height is
    // left.
    Column(Modifier.fillMaxSize()) {
        // Lite: no Back button, just title.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.receipts_title), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
        }
        // The takings bar reads state.takings, which the resume handler refreshes separately from
        // the receipt list.
        TillTakingsBar(state.takings, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        // The presets and the current filter both come from state, so the picker shows only what
        // the view model actually applied after selectRange.
        ReceiptDayPicker(
            presets = state.presets,
            filter = state.dateFilter,
            onFilterChange = vm::selectRange,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // The field is controlled: its text is state.searchTerm, so each keystroke must round-trip
        // through vm.onSearch before it appears.
        OutlinedTextField(
            value = state.searchTerm,
            onValueChange = vm::onSearch,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("receiptSearch"),
            placeholder = `ComposableSingletons$ReceiptListScreenKt`.searchPlaceholder,
            singleLine = true,
        )
        // weight(1f) gives this area the height left after the title, takings bar, picker and
        // search field.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Branch order matters here. While loading is true the spinner replaces the list even
            // if receipts is non-empty, and the empty message shows only once loading is false.
            when {
                state.loading -> CircularProgressIndicator()
                // When past days may be picked, the empty message uses the shared range wording
                // from the posui resources; otherwise it uses this app's own wording.
                state.receipts.isEmpty() -> Text(
                    if (state.allowPastDays) {
                        stringResource(com.garnevel.core.posui.R.string.receipts_range_none)
                    } else {
                        stringResource(R.string.receipts_none)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp).automationId("receiptList"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The list is captured once, so count, key and item content all index the same
                    // list.
                    val receipts = state.receipts
                    // Each item is keyed by its receipt id as a string, falling back to the index
                    // when the key lookup yields null. This lets rows keep their identity when
                    // receipts are inserted or reordered.
                    items(
                        count = receipts.size,
                        key = ItemKeyAt({ it.receiptId.toString() }, receipts).let { keyAt -> { i: Int -> keyAt(i) ?: i } },
                        contentType = ItemContentTypeAt(DefaultItemKey, receipts),
                    ) { i -> ReceiptItemContent(receipts, vm, stateHolder)(this, i) }
                }
            }
        }
    }

    // Detail bottom sheet (Lite: always a bottom sheet).
    val selected = state.selected
    // The sheet exists only while state.selected is non-null. Dismissing it calls clearSelection,
    // which removes the sheet on the next state update.
    if (selected != null) {
        // With skipPartiallyExpanded set to false, the sheet may rest half-expanded as well as
        // fully open.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        ModalBottomSheet(
            onDismissRequest = vm::clearSelection,
            sheetState = sheetState,
            modifier = Modifier.automationId("receiptDetail"),
        ) {
            // The refund callback clears the selection first, so the sheet closes, and then hands
            // the captured receipt to the caller. The change-payment callback leaves the sheet
            // open and starts the correction flow with that receipt.
            ReceiptDetail(
                receipt = selected,
                zone = vm.tenantZone,
                // Read from the flow state so the reprint button is disabled while printing
                reprinting = state.reprinting,
                notice = state.notice,
                onReprint = ReprintAction(vm),
                onRefund = {
                    vm.clearSelection()
                    onRefund(selected)
                },
                onChangePayment = { vm.correction.begin(selected) },
            )
        }
    }

    // Change-payment flow: supervisor PIN, tender type, split entries and reason
    val tenderState by vm.correction.state.collectAsStateWithLifecycle()
    // This sheet is composed on every pass regardless of the selection; what it shows comes from
    // vm.correction.state. Every callback goes to the same correction object that begin was called
    // on from the detail sheet.
    ChangePaymentSheet(
        state = tenderState,
        onSubmitPin = vm.correction::submitPin,
        onSelectType = vm.correction::selectType,
        onEnterSplitMode = vm.correction::enterSplitMode,
        onSetSplitAmount = vm.correction::setSplitAmount,
        onAddSplitEntry = vm.correction::addSplitEntry,
        onRemoveSplitEntry = vm.correction::removeSplitEntry,
        onSetReason = vm.correction::setReason,
        onConfirm = vm.correction::confirm,
        onCancel = vm.correction::cancel,
        supervisors = vm.demoSupervisorRoster(),
    )
}

/**
 * The card is clickable as a whole. Its text column takes the spare width, while the payment badge
 * and total keep their natural width on the right.
 */
@Composable
internal fun ReceiptRow(
    receipt: Receipt,
    zone: ZoneId?,
    refund: ReceiptRefund,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .automationId("receiptRow-${receipt.receiptId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // MiddleEllipsis keeps both the start and the end of a long receipt number
                    // visible on one line.
                    Text(receipt.no, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                    // Refund badge: full refund in error colours, partial refund in tertiary
                    // colours — visible in the list without opening the receipt
                    if (refund != ReceiptRefund.NONE) {
                        // FULL gets the full-refund label with error colours, and any other value
                        // besides NONE gets the partial label with tertiary colours.
                        val (label, container, content) = if (refund == ReceiptRefund.FULL) {
                            Triple(stringResource(R.string.receipts_badge_refunded_full),
                                MaterialTheme.colorScheme.errorContainer,
                                MaterialTheme.colorScheme.onErrorContainer)
                        } else {
                            Triple(stringResource(R.string.receipts_badge_refunded),
                                MaterialTheme.colorScheme.tertiaryContainer,
                                MaterialTheme.colorScheme.onTertiaryContainer)
                        }
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = container,
                            contentColor = content,
                            modifier = Modifier.automationId("receiptRefundBadge-${receipt.receiptId}"),
                        ) {
                            Text(label,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The customer line is skipped when the name is empty or whitespace. Below it,
                // listOfNotNull drops a null sale stamp and a null or blank cashier, so with no
                // cashier the line is just the stamp, and with neither it renders empty.
                if (receipt.customerName.isNotBlank()) {
                    Text(receipt.customerName, maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Sale time + cashier.
                Text(
                    listOfNotNull(
                        receiptSaleStamp(receipt, zone),
                        receipt.cashier?.takeIf { it.isNotBlank() },
                    ).joinToString(" - "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The badge receives the full payments list, including revoked entries, unlike the
            // detail view, which filters those out.
            PaymentChannelBadge(receipt.payments, Modifier.automationId("receiptPaymentBadge-${receipt.receiptId}"))
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The detail view holds no state of its own: the reprint flag and notice are passed in, and every
 * button only invokes its callback. onChangePayment defaults to a no-op.
 */
@Composable
fun ReceiptDetail(
    receipt: Receipt,
    zone: ZoneId?,
    reprinting: Boolean,
    notice: String,
    onReprint: () -> Unit,
    onRefund: () -> Unit,
    onChangePayment: () -> Unit = {},
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Header: receipt no + sale time + total
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(receipt.no, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(
                        receiptSaleStamp(receipt, zone),
                        receipt.cashier?.takeIf { it.isNotBlank() },
                    ).joinToString(" - "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }

        // Item lines
        if (receipt.items.isNotEmpty()) {
            // The items heading and lines are both skipped when the receipt has no items.
            Text(stringResource(R.string.receipts_items),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            // svcBy is null when the provider name is null or blank; otherwise it is the formatted
            // "by" string passed to the item line.
            for (ln in receipt.items) {
                // Show the service provider inline when the item has one
                val svcBy = ln.serviceProviderName?.takeIf { it.isNotBlank() }
                    ?.let { stringResource(R.string.svc_ticket_by, it) }
                LiteReceiptItem(ln, svcBy)
            }
        }

        // Payments (revoked ones hidden)
        val payments = receipt.payments.filter { !it.isRevoked }
        // Revoked payments are filtered out before this check, so if every payment was revoked the
        // heading is skipped too.
        if (payments.isNotEmpty()) {
            Text(stringResource(R.string.receipts_payments),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            for (p in payments) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The method label uses the payment code, falling back to the payment
                    // channel's enum name when the code is blank.
                    Text(paymentMethodText(p.code.ifBlank { p.paymentChannel.name }, p.name),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                    MoneyText(p.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Receipt actions
        LiteReceiptActions(receipt, null)

        // The notice line appears only for a non-empty notice, shown in the primary colour.
        if (notice.isNotEmpty()) {
            Text(notice, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall)
        }

        // Each of the three buttons has weight 1f, so they share the row width equally.
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Change payment method
            OutlinedButton(
                onClick = onChangePayment,
                modifier = Modifier.weight(1f).automationId("btnChangePayment"),
                content = `ComposableSingletons$ReceiptListScreenKt`.changePaymentText,
            )
            // Refund
            OutlinedButton(
                onClick = onRefund,
                modifier = Modifier.weight(1f).automationId("btnRefund"),
                content = `ComposableSingletons$ReceiptListScreenKt`.refundText,
            )
            // Reprint; disabled while printing to prevent double taps
            Button(
                onClick = onReprint,
                enabled = !reprinting,
                modifier = Modifier.weight(1f).automationId("btnReprint"),
            ) {
                // While reprinting, the label switches to the printing text and the button stays
                // disabled until state.reprinting turns false.
                Text(stringResource(
                    if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
            }
        }
    }
}
