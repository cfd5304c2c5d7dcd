/*
 * Shows the receipts screen and the detail sheet for one receipt. ReceiptListScreen puts the
 * content inside the lite scaffold. The content collects the view model's state and builds the
 * visible entries from receipts, app orders and a local filter chip. It then shows a spinner, an
 * empty message or a keyed list. Tapping a sale row asks the view model to select that receipt,
 * and a non-null selection opens a bottom sheet with ReceiptDetail. The sheet's buttons call back
 * to the view model, to the caller's refund handler, or to the correction controller, whose own
 * state drives a separate change-payment sheet.
 */
package com.garnevel.mixedrice.lite.ui.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import com.garnevel.mixedrice.lite.R
import java.time.ZoneId

/**
 * Receipts screen: the searchable receipt list inside the [LiteSecondaryScaffold], the
 * takings bar, and a bottom-sheet detail (reusing [LiteReceiptItem] rows +
 * [LiteReceiptActions]).
 *
 * Tapping a row opens a sheet with the detail + reprint / refund / change-payment.
 */
@Composable
fun ReceiptListScreen(vm: ReceiptListViewModel, onBack: () -> Unit, onRefund: (Receipt) -> Unit = {}) {
    // Only the accent colour is set on the scaffold; everything it shows comes from
    // ReceiptListScreenContent.
    LiteSecondaryScaffold(palette = LitePalette.fnb) {
        ReceiptListScreenContent(vm, onBack, onRefund)
    }
}

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReceiptListScreenContent(vm: ReceiptListViewModel, onBack: () -> Unit, onRefund: (Receipt) -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    // state.value is read at each use rather than copied once, so every read sees the latest
    // snapshot.
    val state = vm.state.collectAsStateWithLifecycle()
    // `rememberSaveable` so the selected chip survives configuration changes.
    var filter by rememberSaveable { mutableStateOf(ReceiptFilter.All) }
    // The visible entries are cached and rebuilt only when the receipt list, the app orders or the
    // chip changes. A new search term or date range reaches this point only as new receipts or app
    // orders in the state. allowPastDays is always true on this screen.
    val shown = remember(state.value.receipts, state.value.appOrders, filter) {
        ReceiptTimeline.visible(
            receipts = state.value.receipts,
            appOrders = state.value.appOrders,
            fnb = true,
            filter = filter,
        )
    }
    // Reload the receipts and the takings every time the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner registers a fresh observer.
    // onDispose removes the observer; without that, it would outlive the composition and keep
    // calling into the view model on every resume.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME does anything. A lifecycle that is already resumed replays its events to
        // a newly added observer, so the first composition also triggers the load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // onAppear is called before refreshTakings, and both run on every resume, not only
                // the first one.
                vm.onAppear()
                vm.refreshTakings()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // The controls are stacked from top to bottom: header, takings bar, day picker, search field
    // and chips. A final box takes whatever height remains.
    Column(Modifier.fillMaxSize()) {
        // Title-only header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.receipts_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Takings are always shown here. This matches showTakings = true, which is also passed
        // when building the chip list below.
        TillTakingsBar(
            state.value.takings,
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // Day navigation through the shared POS day picker.
        ReceiptDayPicker(
            presets = state.value.presets,
            filter = state.value.dateFilter,
            onFilterChange = vm::selectRange,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // The field's text comes from the view model's searchTerm, not from local state. Every
        // keystroke goes through onSearch, and the field shows new text only once the state
        // carries it back.
        OutlinedTextField(
            value = state.value.searchTerm,
            onValueChange = vm::onSearch,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("receiptSearch"),
            placeholder = ComposableSingletonsReceiptListScreenKt.searchPlaceholder,
            singleLine = true,
        )
        // Filter chips narrow the loaded entries.
        ReceiptFilterChips(
            chips = ReceiptFilter.chips(fnb = true),
            selected = filter,
            onSelect = { filter = it },
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        // weight(1f) gives this box the height left over after the fixed controls. The list
        // therefore scrolls inside it instead of pushing the controls off screen.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Branch order matters: loading is checked before emptiness, so an empty list during a
            // reload shows the spinner rather than an empty message.
            when {
                state.value.loading -> CircularProgressIndicator()
                shown.isEmpty() -> {
                    // The first match wins. With a chip other than All selected and nothing
                    // visible, the filter message shows whatever allowPastDays is. With All
                    // selected, the range message shows when allowPastDays is true, and the plain
                    // none message shows only otherwise.
                    val emptyText = when {
                        // A chip other than "All" is selected.
                        filter != ReceiptFilter.All -> com.garnevel.core.posui.R.string.receipts_filter_none
                        // This reads allowPastDays from the state, not the constant true passed to
                        // ReceiptTimeline.visible, so the choice of message follows the view
                        // model.
                        state.value.allowPastDays -> com.garnevel.core.posui.R.string.receipts_range_none
                        else -> R.string.receipts_none
                    }
                    Text(
                        stringResource(emptyText),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp)
                        .automationId("receiptList"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by the timeline entry key.
                    val entries = shown
                    // Stable keys keep each row's composition tied to its entry when entries are
                    // inserted or removed. LazyColumn throws if two entries share a key. Only sale
                    // rows get a click handler; order rows cannot be selected.
                    items(
                        count = entries.size,
                        key = ItemKeyAt({ (it as ReceiptEntry).key }, entries),
                        contentType = ItemContentTypeAt(NullItemKey, entries),
                    ) { index ->
                        ReceiptItemContent(index, entries, vm, state)
                    }
                }
            }
        }
    }

    // The detail of the selected receipt in a modal bottom sheet; dismissing clears the selection.
    state.value.selected?.let { selected ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // The sheet exists only while selected is non-null. onDismissRequest clears the selection
        // through the view model, and the sheet then leaves composition. skipPartiallyExpanded =
        // true opens the sheet straight at full height, and sheetMaxWidth caps it at 600dp on wide
        // screens.
        ModalBottomSheet(
            onDismissRequest = vm::clearSelection,
            modifier = Modifier.automationId("receiptDetail"),
            sheetState = sheetState,
            sheetMaxWidth = 600.dp,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // The refund handler clears the selection first so the sheet closes, then passes the
            // receipt on. It uses selected as captured by the let block, so the caller still gets
            // the receipt that was shown after the state no longer holds it.
            ReceiptDetail(
                receipt = selected,
                zone = vm.tenantZone,
                reprinting = state.value.reprinting,
                notice = state.value.notice,
                onReprint = remember(vm) { ReprintAction(vm) },
                onRefund = {
                    vm.clearSelection()
                    onRefund(selected)
                },
                onChangePayment = { vm.correction.begin(selected) },
            )
        }
    }

    // The "Change payment method" sheet, driven by the tender correction controller.
    val correctionState by vm.correction.state.collectAsStateWithLifecycle()
    // This sheet is always composed and its arguments are positional, so their order must match
    // ChangePaymentSheet's parameter list. Its visibility depends on the controller's state, which
    // is collected separately from the screen state and is independent of the selection.
    ChangePaymentSheet(
        correctionState,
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

/** One receipt row: no · customer · stamp · payment badge · total. The refund badge
 *  marks receipts touched by a refund. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReceiptRow(receipt: Receipt, zone: ZoneId?, refund: ReceiptRefund, onClick: () -> Unit) {
    // The whole card is the click target. The automation tag includes receiptId so tests can find
    // each row on its own.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .automationId("receiptRow-${receipt.receiptId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // The text column takes the spare width through weight(1f), while the payment badge and
        // total keep their natural size on the right.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Receipt no + refund badge on one line.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // One line; MiddleEllipsis keeps both ends of the number readable.
                    Text(
                        receipt.no,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    // NONE draws no badge. FULL uses the error container colours with the
                    // full-refund label, and any other value uses the tertiary colours with the
                    // generic refunded label.
                    if (refund != ReceiptRefund.NONE) {
                        val (label, container, content) = if (refund == ReceiptRefund.FULL) {
                            Triple(
                                stringResource(R.string.receipts_badge_refunded_full),
                                MaterialTheme.colorScheme.errorContainer,
                                MaterialTheme.colorScheme.onErrorContainer,
                            )
                        } else {
                            Triple(
                                stringResource(R.string.receipts_badge_refunded),
                                MaterialTheme.colorScheme.tertiaryContainer,
                                MaterialTheme.colorScheme.onTertiaryContainer,
                            )
                        }
                        // The badge tag also carries the receiptId, so the badge can be checked
                        // separately from its row.
                        Surface(
                            modifier = Modifier.automationId("receiptRefundBadge-${receipt.receiptId}"),
                            shape = MaterialTheme.shapes.small,
                            color = container,
                            contentColor = content,
                        ) {
                            Text(
                                label,
                                Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // A blank or whitespace-only customer name draws no line at all, rather than an
                // empty gap.
                if (receipt.customerName.isNotBlank()) {
                    Text(
                        receipt.customerName,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Null or blank parts are dropped before joining. Example: a stamp S and cashier C
                // give "S · C". A blank cashier gives just "S", and if both are missing the line
                // is empty.
                Text(
                    // Sale stamp and, when present, the cashier.
                    listOfNotNull(receiptSaleStamp(receipt, zone), receipt.cashier?.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The badge gets every payment, including revoked ones; the detail sheet filters
            // revoked tenders out itself.
            PaymentChannelBadge(
                receipt.payments,
                Modifier.automationId("receiptPaymentBadge-${receipt.receiptId}"),
                true,
            )
            // The row shows the after-tax total, which is the same figure shown in the detail
            // header.
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Shows one receipt's header, items, live payments, shared actions, notice and buttons. It holds
 * no state of its own: reprinting and notice come from the caller, and every button only invokes a
 * callback. onChangePayment defaults to a no-op, so callers without a correction flow still get a
 * button that does nothing.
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
    // The content scrolls vertically so long item lists stay reachable inside the sheet. The
    // padding comes after verticalScroll, so it scrolls along with the content.
    Column(
        Modifier
            .fillMaxWidth()
            // Keep the actions above the navigation bar.
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // SpaceBetween pins the number and stamp to the left edge and the total to the right edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Receipt no as the title, with the shared stamp line below it.
            Column {
                Text(receipt.no, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(receiptSaleStamp(receipt, zone), receipt.cashier?.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }
        // The items header appears only when there is at least one item, so an empty receipt shows
        // no orphaned label.
        if (receipt.items.isNotEmpty()) {
            Text(
                stringResource(R.string.receipts_items),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            for (item in receipt.items) LiteReceiptItem(item)
        }
        // Revoked tenders are dropped. If every payment is revoked, the whole payments section is
        // skipped, header included.
        val livePayments = receipt.payments.filter { !it.isRevoked }
        if (livePayments.isNotEmpty()) {
            // Payments header + one "method — amount" row per non-revoked tender.
            Text(
                stringResource(R.string.receipts_payments),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            for (payment in livePayments) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // A blank payment code falls back to the name of the payment channel, so the
                    // method text is never built from an empty code.
                    Text(
                        text = paymentMethodText(payment.code.ifBlank { payment.paymentChannel.name }, payment.name),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Each amount is shown per tender. The amounts are not summed here; the header
                    // shows the receipt's own total.
                    MoneyText(payment.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The shared lite actions are drawn for every receipt, before the notice and the button
        // group.
        LiteReceiptActions(receipt, null)
        // An empty notice draws nothing. Any other text appears in the primary colour just above
        // the buttons.
        if (notice.isNotEmpty()) {
            Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        // Narrow sheets stack the three actions; wider ones lay them out in a row.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 8.dp),
        ) {
            // The width compared is what reaches this box after the column's 16dp side padding.
            // Example: a 600dp sheet leaves 568dp, so the buttons share one row. A 500dp sheet
            // leaves 468dp, below 480dp, so they stack.
            val stackedActions = maxWidth < 480.dp
            // The three buttons are written once as a lambda that takes a modifier, so both
            // layouts share the same order and automation tags. The caller picks the sizing:
            // fillMaxWidth in the column, or weight(1f) in the row, which works because the
            // modifier is built inside RowScope.
            val actionRow: @Composable (Modifier) -> Unit = { actionModifier: Modifier ->
                OutlinedButton(
                    onClick = onChangePayment,
                    modifier = actionModifier.automationId("btnChangePayment"),
                    content = ComposableSingletonsReceiptListScreenKt.changePaymentText,
                )
                OutlinedButton(
                    onClick = onRefund,
                    modifier = actionModifier.automationId("btnRefund"),
                    content = ComposableSingletonsReceiptListScreenKt.refundText,
                )
                Button(
                    onClick = onReprint,
                    modifier = actionModifier.automationId("btnReprint"),
                    enabled = !reprinting,
                ) {
                    // While reprinting, the button is disabled and its label switches to the
                    // printing text, so a second tap cannot start another reprint until the caller
                    // clears the flag.
                    Text(stringResource(if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
                }
            }
            if (stackedActions) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each stacked button spans the full width with at least 56dp of height.
                    actionRow(Modifier.fillMaxWidth().heightIn(min = 56.dp))
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) splits the row equally between the three buttons, and each keeps
                    // the same 56dp minimum height as the stacked layout.
                    actionRow(Modifier.weight(1f).heightIn(min = 56.dp))
                }
            }
        }
    }
}
