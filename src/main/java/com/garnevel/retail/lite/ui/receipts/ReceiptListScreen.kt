/*
 * Renders the retail receipt browser. The view model's state flow drives a header, a till takings
 * bar, date presets, a search field and filter chips above a lazy list of local receipts and app
 * orders. The chip choice is kept in saveable composable state and combined with the state's
 * receipts and app orders to compute the visible entries. Each local row gets a click object built
 * from the model and its receipt. The state's selected receipt opens a detail sheet with
 * change-payment, refund and reprint actions. The payment correction sheet reads its own state
 * flow from the model's correction object, and each lifecycle resume reloads receipts and takings.
 */
package com.garnevel.retail.lite.ui.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.ChangePaymentSheet
import com.garnevel.core.posui.receipts.PaymentChannelBadge
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.core.posui.receipts.ReceiptDayPicker
import com.garnevel.core.posui.receipts.ReceiptFilter
import com.garnevel.core.posui.receipts.ReceiptFilterChips
import com.garnevel.core.posui.receipts.receiptSaleStamp
import com.garnevel.core.posui.receipts.ReceiptTimeline
import com.garnevel.core.posui.receipts.TillTakingsBar
import com.garnevel.core.refundapproval.RefundRequestBadge
import com.garnevel.core.refundapproval.RefundRequestInfo
import com.garnevel.feature.refund.ReceiptRefund
import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.retail.lite.R

import java.time.ZoneId

// Browse receipts: date presets, the till takings bar, search, filter chips,
// row → detail sheet + reprint.
@Composable
private fun ReceiptListScreenContent(
    model: ReceiptListViewModel,
    onBack: () -> Unit,
    onRefund: (Receipt) -> Unit = {},
) {
    // Collection follows the host lifecycle, so state updates are only gathered while the screen
    // is at least started; every read of state below sees the latest emitted snapshot.
    val state by model.state.collectAsStateWithLifecycle()
    // The chip choice lives here rather than in the view model, so reloading receipts never resets
    // it. rememberSaveable keeps it across recomposition and configuration change.
    val filter = rememberSaveable { mutableStateOf(ReceiptFilter.All) }
    // Memoized over the receipts, the app orders and the chip filter.
    val visible =
        remember(state.receipts, state.appOrders, filter.value) {
            // fnb is passed as false here and again when building the chips below, so the
            // filtering and the offered chips use the same flag. Changing one without the other
            // would let a selected chip filter by rules the chip row does not show.
            ReceiptTimeline.visible(state.receipts, state.appOrders, fnb = false, filter = filter.value)
        }
    // Refresh the receipts and the takings each time the host lifecycle resumes.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so if the lifecycle owner changes, the old observer is removed and a new
    // one is added. Lifecycle registries replay events up to the current state when an observer is
    // added, so an already resumed screen gets ON_RESUME at once and loads on first composition
    // too.
    DisposableEffect(owner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Runs on every resume, not just the first, so returning to this screen from
                    // elsewhere reloads the list and the takings.
                    model.onAppear()
                    model.refreshTakings()
                }
            }
        owner.lifecycle.addObserver(observer)
        // Without this removal the observer would outlive the composition and keep calling the
        // model on later resumes after the screen has left.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Read once per composition; the same correction object supplies both the begin call in the
    // detail sheet and the state and callbacks of the correction sheet below.
    val correction = model.correction
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.receipts_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // Running till takings, above the date picker.
        TillTakingsBar(state.takings, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        // Date range presets.
        ReceiptDayPicker(
            presets = state.presets,
            filter = state.dateFilter,
            onFilterChange = model::selectRange,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // One shared search field for the list.
        OutlinedTextField(
            value = state.searchTerm,
            onValueChange = model::onSearch,
            modifier =
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).automationId("receiptSearch"),
            placeholder = { Text(stringResource(R.string.receipts_search)) },
            singleLine = true,
        )
        // Chip labels and predicates come from ReceiptFilter.
        ReceiptFilterChips(
            chips = ReceiptFilter.chips(fnb = false),
            selected = filter.value,
            onSelect = { filter.value = it },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // weight(1f) gives this box the height left after the header, takings bar, picker, search
        // field and chips, so the list scrolls inside it instead of pushing those controls off
        // screen.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when {
                // Loading is checked first, so an empty visible list shows the spinner rather than
                // an empty message while a load is running.
                state.loading -> CircularProgressIndicator()
                // Three empty states: a non-All chip miss, an empty date range,
                // and the plain empty list.
                visible.isEmpty() ->
                    Text(
                        text =
                            stringResource(
                                when {
                                    // Branch order decides the message. With a non-All chip and no
                                    // matches, the filter message wins even when the date range is
                                    // also empty. Only with All selected does allowPastDays choose
                                    // between the range message and the plain one.
                                    filter.value != ReceiptFilter.All -> com.garnevel.core.posui.R.string.receipts_filter_none

                                    // These two messages come from the shared posui resources,
                                    // while the final fallback uses this app's own string.
                                    state.allowPastDays -> com.garnevel.core.posui.R.string.receipts_range_none

                                    else -> R.string.receipts_none
                                },
                            ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp).automationId("receiptList"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Receipts and app orders, keyed by entry.
                        items(visible, key = { it.key }) { ReceiptListItem(it, model, state) }
                    }
            }
        }
    }

    // The selected receipt opens in a modal bottom sheet.
    state.selected?.let { r ->
        // Dismissing the sheet clears the selection.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Composed only while state.selected is non-null, so clearing the selection removes the
        // sheet. skipPartiallyExpanded opens it fully, and sheetMaxWidth caps it at 600 dp on wide
        // screens.
        ModalBottomSheet(
            onDismissRequest = model::clearSelection,
            sheetState = sheetState,
            sheetMaxWidth = 600.dp,
            modifier = Modifier.automationId("receiptDetail"),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // tenantZone is passed straight through; ReceiptDetail accepts a nullable zone and
            // hands it to receiptSaleStamp.
            ReceiptDetail(
                receipt = r,
                zone = model.tenantZone,
                reprinting = state.reprinting,
                notice = state.notice,
                onReprint = model::reprint,
                // Clears the selection, then hands the receipt to the refund flow.
                onRefund = {
                    model.clearSelection()
                    onRefund(r)
                },
                // Opens the payment correction flow for this receipt.
                onChangePayment = { model.correction.begin(r) },
            )
        }
    }

    // The correction sheet is hosted once at the screen root, above the detail sheet.
    val correctionState by correction.state.collectAsStateWithLifecycle()
    // Composed on every pass, independent of state.selected, and placed after the detail sheet.
    // onChangePayment calls begin on the same correction object whose state this sheet reads.
    ChangePaymentSheet(
        state = correctionState,
        onSubmitPin = correction::submitPin,
        onSelectType = correction::selectType,
        onEnterSplitMode = correction::enterSplitMode,
        onSetSplitAmount = correction::setSplitAmount,
        onAddSplitEntry = correction::addSplitEntry,
        onRemoveSplitEntry = correction::removeSplitEntry,
        onSetReason = correction::setReason,
        onConfirm = correction::confirm,
        onCancel = correction::cancel,
        // Demo supervisor roster.
        supervisors = model.demoSupervisorRoster(),
    )
}

/**
 * Draws one local receipt as a tappable card: a wrapping line of receipt number and badges,
 * optional customer name, and sale stamp with cashier on the left, then the payment channel badge
 * and the charged total on the right. Automation ids carry the receipt id so each row and badge
 * can be told apart.
 */
@Composable
internal fun ReceiptRow(
    receipt: Receipt,
    zone: ZoneId,
    refund: ReceiptRefund,
    // Pending refund request, badged unless the receipt is fully refunded.
    request: RefundRequestInfo? = null,
    // Called when the row is tapped.
    onClick: () -> Unit,
) {
    Surface(
        modifier =
            Modifier.fillMaxWidth().clickable(onClick = onClick).automationId("receiptRow-" + receipt.receiptId),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // MiddleEllipsis on a single line keeps both the start and the end of a long
                    // receipt number visible.
                    Text(
                        receipt.no,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    // A pending request is hidden once the receipt is fully refunded; for example,
                    // FULL with a request shows only the refunded badge, while NONE with a request
                    // shows only the request badge.
                    if (request != null && refund != ReceiptRefund.FULL) {
                        RefundRequestBadge(request, Modifier.automationId("receiptRefundRequestBadge-" + receipt.receiptId))
                    }
                    // Outcome badge: fully or partially refunded.
                    if (refund != ReceiptRefund.NONE) {
                        // FULL gets the primary container colours and the full-refund label; any
                        // other value except NONE falls to the tertiary colours and the plain
                        // refunded label.
                        val (label, bg, fg) =
                            if (refund == ReceiptRefund.FULL) {
                                Triple(
                                    stringResource(R.string.receipts_badge_refunded_full),
                                    MaterialTheme.colorScheme.primaryContainer,
                                    MaterialTheme.colorScheme.onPrimaryContainer,
                                )
                            } else {
                                Triple(
                                    stringResource(R.string.receipts_badge_refunded),
                                    MaterialTheme.colorScheme.tertiaryContainer,
                                    MaterialTheme.colorScheme.onTertiaryContainer,
                                )
                            }
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = bg,
                            contentColor = fg,
                            modifier = Modifier.automationId("receiptRefundBadge-" + receipt.receiptId),
                        ) {
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
                // isNotBlank also skips whitespace-only names, so no empty line is drawn for them.
                if (receipt.customerName.isNotBlank()) {
                    Text(
                        receipt.customerName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // listOfNotNull drops a null stamp and a null or blank cashier before joining, so
                // stamp S with a blank cashier gives just S with no dangling separator, and stamp
                // S with cashier C gives S · C.
                Text(
                    listOfNotNull(receiptSaleStamp(receipt, zone), receipt.cashier?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            PaymentChannelBadge(receipt.payments, Modifier.automationId("receiptPaymentBadge-" + receipt.receiptId), true)
            // The charged total.
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Shows one receipt's header, line items, unrevoked payments, shared receipt actions, an optional
 * notice and three buttons. It keeps no state of its own apart from scroll position: reprinting
 * and notice come from the caller, and each button only invokes the matching callback.
 */
@Composable
fun ReceiptDetail(
    receipt: Receipt,
    zone: ZoneId?,
    reprinting: Boolean,
    notice: String,
    onReprint: () -> Unit,
    onRefund: () -> Unit,
    // Opens the payment correction flow.
    onChangePayment: () -> Unit = {},
) {
    // Scrollable detail body, clear of the navigation bar.
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(
                    receipt.no,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    listOfNotNull(receiptSaleStamp(receipt, zone), receipt.cashier?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }
        // The items label and list appear only when the receipt has items, so an item-less receipt
        // shows no empty heading.
        if (receipt.items.isNotEmpty()) {
            Text(stringResource(R.string.receipts_items), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            receipt.items.forEach { LiteReceiptItem(it) }
        }
        // One line per payment that wasn't revoked, labelled by payment method.
        val activePayments = receipt.payments.filter { !it.isRevoked }
        // Filtering first means a receipt whose payments were all revoked shows no payments
        // heading at all.
        if (activePayments.isNotEmpty()) {
            Text(stringResource(R.string.receipts_payments), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            activePayments.forEach { p ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A blank payment code falls back to the name of paymentChannel, so
                    // paymentMethodText is given the channel name instead of an empty code.
                    val code = p.code.ifBlank { p.paymentChannel.name }
                    Text(
                        paymentMethodText(code, p.name),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    MoneyText(p.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        LiteReceiptActions(receipt, null)
        // An empty notice draws nothing, so no blank line takes space above the buttons.
        if (notice.isNotEmpty()) {
            Text(notice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // Actions stack below 480 dp width and sit side by side above it.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
            // For example, a 400 dp wide sheet stacks the three buttons full width, while a 600 dp
            // one puts them in a row where each takes a third.
            val compact = maxWidth < 480.dp
            // The buttons are written once and take their modifier from the caller, so the stacked
            // and side-by-side layouts share the same callbacks and automation ids.
            val actions: @Composable (Modifier) -> Unit = { m ->
                OutlinedButton(onClick = onChangePayment, modifier = m.automationId("btnChangePayment")) {
                    Text(stringResource(R.string.receipts_change_payment))
                }
                OutlinedButton(
                    onClick = onRefund,
                    modifier = m.automationId("btnRefund"),
                ) { Text(stringResource(R.string.receipts_refund)) }
                Button(onClick = onReprint, enabled = !reprinting, modifier = m.automationId("btnReprint")) {
                    // Reprint is disabled while reprinting is true and its label switches to the
                    // printing text, so a second tap cannot start another print before the first
                    // ends.
                    Text(stringResource(if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
                }
            }
            if (compact) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    actions(Modifier.fillMaxWidth().heightIn(min = 56.dp))
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Modifier.weight is only available in RowScope, which is why the modifier is
                    // built here inside the Row and not inside the shared lambda.
                    actions(Modifier.weight(1f).heightIn(min = 56.dp))
                }
            }
        }
    }
}

// Hosts the receipt list in the secondary scaffold with the retail palette.
@Composable
fun ReceiptListScreen(
    vm: ReceiptListViewModel,
    onBack: () -> Unit,
    onRefund: (Receipt) -> Unit = {},
) {
    // Wraps the content in the secondary scaffold with the retail palette.
    LiteSecondaryScaffold(LitePalette.retail) {
        ReceiptListScreenContent(
            model = vm,
            onBack = onBack,
            onRefund = onRefund,
        )
    }
}

/**
 * One entry of the receipt list: an app order shows its row in the tenant zone; a local receipt
 * shows its row with its refund state and any open refund request, and selects it on tap.
 */
@Composable
private fun ReceiptListItem(entry: ReceiptEntry, model: ReceiptListViewModel, state: ReceiptListUiState) {
    // App order rows get no click handler here, so only local receipts can open the detail sheet.
    when (entry) {
        is ReceiptEntry.App -> AppOrderReceiptRow(entry.row, model.tenantZone)
        is ReceiptEntry.Local -> {
            val receipt = entry.receipt
            // Keyed on model and receipt, so the same click object is reused across recompositions
            // and replaced only when either one changes.
            val onClick = remember(model, receipt) { SelectReceiptAction(model, receipt) }
            // A receipt absent from refunds is shown as NONE, and one absent from refundRequests
            // gets a null request and no request badge.
            ReceiptRow(
                receipt,
                model.tenantZone,
                state.refunds[receipt.receiptId] ?: ReceiptRefund.NONE,
                state.refundRequests[receipt.receiptId],
                onClick,
            )
        }
    }
}
