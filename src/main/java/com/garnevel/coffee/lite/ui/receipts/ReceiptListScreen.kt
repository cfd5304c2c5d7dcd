/*
 * Renders the receipts screen and its detail sheet from the view model's state flow. The view
 * model holds the receipts, takings, date range, search term, loading flag, selection, reprint
 * flag and notice. The chip filter lives in this screen and is applied when the visible timeline
 * is built. User actions go straight back to view-model methods, and every resume asks the view
 * model to reload the list and the takings. A selection in the view model opens ReceiptDetail in a
 * bottom sheet, and its change-payment button starts vm.correction, whose own state drives
 * ChangePaymentSheet.
 */
package com.garnevel.coffee.lite.ui.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.coffee.lite.R
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.ChangePaymentSheet
import com.garnevel.core.posui.receipts.PaymentChannelBadge
import com.garnevel.core.posui.receipts.ReceiptDayPicker
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.core.posui.receipts.ReceiptFilter
import com.garnevel.core.posui.receipts.ReceiptFilterChips
import com.garnevel.core.posui.receipts.ReceiptTimeline
import com.garnevel.core.posui.receipts.TillTakingsBar
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.core.posui.receipts.receiptSaleStamp
import com.garnevel.feature.refund.ReceiptRefund
import java.time.ZoneId

/**
 * Receipts: the current till's takings, the day picker (past days only where the device allows
 * them), a search field and the filter chips over one timeline of this device's receipts and the
 * app's orders. Tapping a receipt opens its detail in a sheet with reprint, refund
 * ([onSelectReceipt]) and change of payment (supervisor PIN through the correction controller).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptListScreen(
    vm: ReceiptListViewModel,
    onBack: () -> Unit,
    onSelectReceipt: (Receipt) -> Unit,
) {
    LiteSecondaryScaffold(palette = LitePalette.fnb) {
        // Collected with lifecycle awareness, so the flow is only gathered while the lifecycle is
        // at least STARTED; reads go through state.value, so each place that reads it recomposes
        // when the state changes.
        val state = vm.state.collectAsStateWithLifecycle()
        // The chip filter is saved with rememberSaveable, so it survives rotation and state
        // restore, but it is not kept in the view model the way the search term and date range
        // are.
        var filter by rememberSaveable { mutableStateOf(ReceiptFilter.All) }
        // Rebuilt only when the receipts, the app orders or the chip filter change; any other
        // state change reuses the last list.
        val entries = remember(state.value.receipts, state.value.appOrders, filter) {
            ReceiptTimeline.visible(state.value.receipts, state.value.appOrders, fnb = true, filter = filter)
        }
        // The list and the takings are read again every time the screen resumes.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner: if the owner changes, this effect is disposed and the
        // observer is registered again on the new owner.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // A newly added observer is brought up to the owner's current state, so
                    // ON_RESUME also arrives when the screen first shows while resumed; that first
                    // call is the initial load, not only a reload.
                    vm.onAppear()
                    vm.refreshTakings()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            ReceiptListObserverDisposable(lifecycleOwner, observer)
        }

        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.automationId("btnReceiptsBack")) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.receipts_back),
                    )
                }
                Text(
                    stringResource(R.string.receipts_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Takings come from the view-model state and are refreshed by refreshTakings on each
            // resume, apart from the receipt list.
            TillTakingsBar(state.value.takings, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            // The date range is owned by the view model: the picker shows state.dateFilter and
            // every choice goes to selectRange.
            ReceiptDayPicker(
                presets = state.value.presets,
                filter = state.value.dateFilter,
                onFilterChange = vm::selectRange,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            // Each keystroke goes to onSearch and the field shows state.searchTerm back, so the
            // text changes only once the view model's state does.
            OutlinedTextField(
                value = state.value.searchTerm,
                onValueChange = vm::onSearch,
                singleLine = true,
                placeholder = ComposableSingletonsReceiptListScreen.searchPlaceholder,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .automationId("receiptSearch"),
            )
            // Picking a chip only changes the local filter, which is one of the keys of the
            // remembered entries above, so the timeline is rebuilt.
            ReceiptFilterChips(
                chips = ReceiptFilter.chips(fnb = true),
                selected = filter,
                onSelect = { filter = it },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            // weight(1f) gives this box the height left after the header rows, so the header stays
            // put and only the list scrolls.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Order matters: while loading, the spinner shows even if entries are already
                // there, and the empty text appears only once loading is false.
                when {
                    state.value.loading -> CircularProgressIndicator()
                    entries.isEmpty() -> Text(
                        stringResource(R.string.receipts_none),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 12.dp).automationId("receiptList"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by each entry's key, so rows keep their place and state
                        // when the list changes; LazyColumn rejects two items with the same key,
                        // so keys must be unique across receipts and app orders.
                        items(
                            count = entries.size,
                            key = ItemKeyAt({ (it as ReceiptEntry).key }, entries),
                            contentType = ItemContentTypeAt(ReceiptListNullKey, entries),
                        ) { index ->
                            ReceiptListItemContent(entries, vm, state)(this, index)
                        }
                    }
                }
            }
        }

        // The sheet exists only while the view model has a selection; dismissing clears it, which
        // removes the sheet on the next composition.
        state.value.selected?.let { selected ->
            ModalBottomSheet(
                onDismissRequest = vm::clearSelection,
                modifier = Modifier.automationId("receiptDetail"),
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                // Refund clears the selection before handing the captured receipt to
                // onSelectReceipt, so the sheet is gone when the refund flow takes over; reprint
                // is wrapped in remember(vm) so the same action is passed on every recomposition.
                ReceiptDetail(
                    receipt = selected,
                    zone = vm.tenantZone,
                    reprinting = state.value.reprinting,
                    notice = state.value.notice,
                    onReprint = remember(vm) { ReprintAction(vm) },
                    onRefund = {
                        vm.clearSelection()
                        onSelectReceipt(selected)
                    },
                    onChangePayment = { vm.correction.begin(selected) },
                )
            }
        }

        // The correction controller has its own state flow; ChangePaymentSheet is composed on
        // every pass with that state and the controller's callbacks, and begin(selected) from the
        // detail sheet is what starts a correction.
        val correction by vm.correction.state.collectAsStateWithLifecycle()
        ChangePaymentSheet(
            correction,
            vm.correction::submitPin,
            vm.correction::selectType,
            vm.correction::enterSplitMode,
            vm.correction::setSplitAmount,
            vm.correction::addSplitEntry,
            vm.correction::removeSplitEntry,
            vm.correction::setReason,
            vm.correction::confirm,
            vm.correction::cancel,
            vm.demoSupervisorRoster(),
        )
    }
}

/** One receipt of this device: number, refund badge, stamp and cashier, payment badge, total. */
@Composable
internal fun ReceiptRow(receipt: Receipt, zone: ZoneId?, refund: ReceiptRefund, onClick: () -> Unit) {
    // The whole card is the click target, and its automation id is built from the receipt id so
    // each row's id differs.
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
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(receipt.no, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                    // NONE shows no badge, FULL shows the fully-refunded text, and any other value
                    // shows the plain refunded text.
                    if (refund != ReceiptRefund.NONE) {
                        Text(
                            stringResource(
                                if (refund == ReceiptRefund.FULL) R.string.receipts_badge_refunded_full
                                else R.string.receipts_badge_refunded,
                            ),
                            modifier = Modifier.automationId("receiptRefundBadge-${receipt.receiptId}"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // A blank customer name takes no line at all rather than an empty one.
                if (receipt.customerName.isNotBlank()) {
                    Text(receipt.customerName, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
                // Joins whatever is present with " · ": a null stamp and a null or blank cashier
                // are dropped, so with only a stamp the line is just that stamp, and with neither
                // it is an empty string.
                Text(
                    listOfNotNull(receiptSaleStamp(receipt, zone), receipt.cashier?.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The badge gets every payment, revoked ones included, while the detail sheet lists
            // only payments that are not revoked.
            PaymentChannelBadge(receipt.payments, Modifier.automationId("receiptPaymentBadge-${receipt.receiptId}"))
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The selected receipt: its lines and live payments, the shared actions, then the buttons. */
@Composable
private fun ReceiptDetail(
    receipt: Receipt,
    zone: ZoneId?,
    reprinting: Boolean,
    notice: String,
    onReprint: () -> Unit,
    onRefund: () -> Unit,
    onChangePayment: () -> Unit,
) {
    // Scrolls as a whole so long item lists still reach the buttons, and navigation-bar padding
    // keeps those buttons clear of the system bar.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(receipt.no, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    receiptSaleStamp(receipt, zone),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }
        // Each heading is shown only when there is something under it.
        if (receipt.items.isNotEmpty()) {
            Text(stringResource(R.string.receipts_items), style = MaterialTheme.typography.labelMedium)
            receipt.items.forEach { LiteReceiptItem(it) }
        }
        // Revoked payments are left out; if every payment is revoked, the payments heading is
        // hidden too.
        val livePayments = receipt.payments.filter { !it.isRevoked }
        if (livePayments.isNotEmpty()) {
            Text(stringResource(R.string.receipts_payments), style = MaterialTheme.typography.labelMedium)
            livePayments.forEach { payment ->
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        paymentMethodText(payment.code.ifBlank { payment.paymentChannel.name }, payment.name),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    MoneyText(payment.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        LiteReceiptActions(receipt, null)
        // An empty notice takes no space.
        if (notice.isNotEmpty()) {
            Text(
                notice,
                modifier = Modifier.automationId("receiptNotice"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(
                onClick = onChangePayment,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnChangePayment"),
                content = ComposableSingletonsReceiptListScreen.changePaymentText,
            )
            OutlinedButton(
                onClick = onRefund,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnRefund"),
                content = ComposableSingletonsReceiptListScreen.refundText,
            )
            // Disabled while reprinting so another tap cannot start a second print; meanwhile the
            // label switches to the printing text.
            Button(
                onClick = onReprint,
                enabled = !reprinting,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnReprint"),
            ) {
                Text(stringResource(if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
            }
        }
    }
}
