/*
 * Renders the food-and-beverage receipt list: a title, a takings bar, a day or range picker, a
 * search box, filter chips, and a lazy list of receipt entries that ReceiptTimeline builds from
 * the model's receipts and app orders. Search text, the date range, and reloads on resume go to
 * ReceiptListViewModel, while the chip filter stays local to the screen. Picking a receipt sets
 * `ui.selected`, which opens a bottom sheet with ReceiptDetail. From there the user can reprint,
 * refund, or start a tender correction. The correction runs through `model.correction` and its own
 * ChangePaymentSheet, which is always composed and driven by that controller's state.
 */
package com.garnevel.qsr.lite.ui.receipts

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.garnevel.qsr.lite.R

import java.time.ZoneId

/**
 * Builds the whole list screen from one collected model state, plus the locally kept chip filter.
 * The `onRefund` callback is called with the receipt chosen in the detail sheet.
 */
@Composable
private fun ReceiptListScreenContent(model: ReceiptListViewModel, onBack: () -> Unit, onRefund: (Receipt) -> Unit = {}) {
    // The State holder itself is kept, as well as the delegated `ui` value, because each list item
    // receives `uiState` and reads the current value from it.
    val uiState = model.state.collectAsStateWithLifecycle()
    val ui by uiState
    // rememberSaveable keeps the chosen chip across configuration changes and process recreation.
    // The filter is never sent to the model; it only narrows what ReceiptTimeline returns.
    var filter by rememberSaveable { mutableStateOf(ReceiptFilter.All) }
    // The visible entries are recomputed only when the receipts, the app orders or the chip filter
    // change. Search and date changes reach this only through new `ui.receipts` or `ui.appOrders`
    // values from the model.
    val list = remember(ui.receipts, ui.appOrders, filter) {
        ReceiptTimeline.visible(ui.receipts, ui.appOrders, fnb = true, filter = filter)
    }

    // Reload when (re)entering — Compose has no OnAppear/task-id.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-registers the observer. Every ON_RESUME,
    // including the first one after entering the screen, reloads the list and refreshes the
    // takings.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { model.onAppear(); model.refreshTakings() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block of a DisposableEffect must end with a DisposableEffectResult. This value is
        // what Compose disposes when the owner key changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.receipts_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        TillTakingsBar(
            ui.takings,
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            true,
        )

        // Shared day/range picker.
        val ptr = remember(model) { model::selectRange }
        // The bound reference is remembered per model, so the picker gets the same callback
        // instance on each recomposition and is not recomposed only because a new lambda was
        // created.
        ReceiptDayPicker(
            presets = ui.presets,
            filter = ui.dateFilter,
            onFilterChange = ptr,
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        // Search box.
        OutlinedTextField(
            value = ui.searchTerm,
            onValueChange = remember(model) { model::onSearch },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("receiptSearch"),
            placeholder = { Text(stringResource(R.string.receipts_search_hint)) },
            singleLine = true,
        )

        // Filter chips.
        ReceiptFilterChips(
            chips = ReceiptFilter.chips(fnb = true),
            selected = filter,
            onSelect = { filter = it },
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        // weight(1f) gives this box all the height left below the header controls, so the spinner
        // and empty text are centred in that space, and the list scrolls inside it.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when {
                // Loading is checked first, so the spinner shows even when the list is empty, and
                // the empty message appears only after loading ends.
                ui.loading -> CircularProgressIndicator()
                list.isEmpty() -> Text(
                    stringResource(
                        // A non-All filter that empties the list wins, then the
                        // past-day wording, else plain "no results".
                        when {
                            filter != ReceiptFilter.All -> com.garnevel.core.posui.R.string.receipts_filter_none
                            ui.allowPastDays -> com.garnevel.core.posui.R.string.receipts_range_none
                            else -> R.string.receipts_none
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp)
                        .automationId("receiptList"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row is keyed by its ReceiptEntry key, so item state follows the entry
                    // when the timeline reorders. LazyColumn requires these keys to be unique
                    // within the list.
                    items(
                        count = list.size,
                        key = ItemKeyLookup({ (it as ReceiptEntry).key }, list),
                        contentType = ItemContentTypeLookup(NullKeyFunction, list),
                    ) { index -> ReceiptListItemContent(list, index, model, uiState) }
                }
            }
        }

        val selected = ui.selected
        // The sheet exists only while a receipt is selected. Dismissing it calls clearSelection,
        // which nulls `ui.selected` and removes the sheet on the next recomposition.
        if (selected != null) {
            val surface = MaterialTheme.colorScheme.surface
            // skipPartiallyExpanded opens the sheet straight to full height, and sheetMaxWidth
            // caps it at 600dp on wide screens.
            ModalBottomSheet(
                onDismissRequest = remember(model) { model::clearSelection },
                modifier = Modifier.automationId("receiptDetail"),
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                sheetMaxWidth = 600.dp,
                containerColor = surface,
            ) {
                // The table number is looked up by receiptId and may be null, in which case the
                // detail sub-line leaves the table part out.
                ReceiptDetail(
                    receipt = selected,
                    zone = model.tenantZone,
                    tableNo = ui.tableNumbers[selected.receiptId],
                    reprinting = ui.reprinting,
                    notice = ui.notice,
                    onReprint = remember(model) { ReprintFunction(model) },
                    // Hand off to the refund screen, clearing the selection first.
                    onRefund = {
                        model.clearSelection()
                        onRefund(selected)
                    },
                    // Start the tender correction for this receipt.
                    onChangePayment = { model.correction.begin(selected) },
                )
            }
        }

        // Change-tender correction sheet.
        val correctionState by model.correction.state.collectAsStateWithLifecycle()
        val correction = model.correction
        // Each controller callback is a bound reference remembered per controller instance, so the
        // sheet sees stable callbacks while `correctionState` changes.
        ChangePaymentSheet(
            state = correctionState,
            onSubmitPin = remember(correction) { correction::submitPin },
            onSelectType = remember(correction) { correction::selectType },
            onEnterSplitMode = remember(correction) { correction::enterSplitMode },
            onSetSplitAmount = remember(correction) { correction::setSplitAmount },
            onAddSplitEntry = remember(correction) { correction::addSplitEntry },
            onRemoveSplitEntry = remember(correction) { correction::removeSplitEntry },
            onSetReason = remember(correction) { correction::setReason },
            onConfirm = remember(correction) { correction::confirm },
            onCancel = remember(correction) { correction::cancel },
            supervisors = model.demoSupervisorRoster(),
        )
    }
}

/**
 * Public entry point. It wraps the content in the secondary scaffold with the fnb palette;
 * `onRefund` defaults to doing nothing.
 */
@Composable
fun ReceiptListScreen(vm: ReceiptListViewModel, onBack: () -> Unit, onRefund: (Receipt) -> Unit = {}) {
    LiteSecondaryScaffold(palette = LitePalette.fnb) { ReceiptListScreenContent(vm, onBack, onRefund) }
}


/**
 * One tappable receipt card. The left column holds the number, refund badge, customer and
 * sub-line; the right side holds the tender pill and the total after tax. The whole surface
 * forwards taps to `onClick`.
 */
@Composable
internal fun ReceiptRow(receipt: Receipt, zone: ZoneId?, tableNo: String?, refund: ReceiptRefund, onClick: () -> Unit) {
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
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Receipt number with an optional refund badge.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // MiddleEllipsis keeps the start and end of a long receipt number on one line,
                    // cutting the middle.
                    Text(
                        receipt.no,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    // NONE shows no badge. FULL uses the error container colours and the
                    // full-refund label. Any other value falls to the tertiary colours and the
                    // plain refunded label.
                    if (refund != ReceiptRefund.NONE) {
                        val (label, bg, fg) = if (refund == ReceiptRefund.FULL) {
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
                        Surface(
                            modifier = Modifier.automationId("receiptRefundBadge-${receipt.receiptId}"),
                            shape = MaterialTheme.shapes.small,
                            color = bg,
                            contentColor = fg,
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                // A blank or whitespace-only customer name leaves this line out entirely rather
                // than showing an empty row.
                if (receipt.customerName.isNotBlank()) {
                    Text(
                        receipt.customerName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // Sub-line: sale stamp · table · cashier; missing parts are dropped.
                val saleStamp = receiptSaleStamp(receipt, zone)
                val tableName = tableNo?.let { stringResource(R.string.qsr_receipts_table, it) }
                // Null parts and a blank cashier are dropped before joining. For example, a sale
                // stamp and a cashier with no table give two parts joined by a single " · ". If
                // every part is missing, an empty Text is still placed.
                val sub = listOfNotNull(saleStamp, tableName, receipt.cashier?.takeIf { it.isNotBlank() }).joinToString(" · ")
                Text(
                    sub,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Tendered pill.
            PaymentChannelBadge(
                receipt.payments,
                Modifier.automationId("receiptPaymentBadge-${receipt.receiptId}"),
                true,
            )
            // The amount shown is totalAfterTax, the same figure ReceiptDetail shows in its
            // header.
            MoneyText(amount = receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The detail body of the bottom sheet. It shows a header with the total, the item lines, the
 * non-revoked tender lines, the shared receipt actions, an optional notice, and three action
 * buttons wired to the given callbacks. `onChangePayment` defaults to a no-op.
 */
@Composable
public fun ReceiptDetail(
    receipt: Receipt,
    zone: ZoneId?,
    tableNo: String?,
    reprinting: Boolean,
    notice: String,
    onReprint: () -> Unit,
    onRefund: () -> Unit,
    onChangePayment: () -> Unit = {},
) {
    // Order matters here: the navigation-bar inset is applied outside the scroll, so the scrolling
    // area stops above the bar. The padding comes after verticalScroll, so it is applied inside
    // the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Keep clear of the navigation bar.
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(receipt.no, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                val saleStamp = receiptSaleStamp(receipt, zone)
                val tableName = tableNo?.let { stringResource(R.string.qsr_receipts_table, it) }
                // The sub-line uses the same rule as ReceiptRow: null parts and a blank cashier
                // are dropped, and the rest are joined with " · ".
                val sub = listOfNotNull(saleStamp, tableName, receipt.cashier?.takeIf { it.isNotBlank() }).joinToString(" · ")
                Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            MoneyText(amount = receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }

        // With no items, both the section label and the lines are skipped.
        if (receipt.items.isNotEmpty()) {
            Text(stringResource(R.string.receipts_items), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            receipt.items.forEach { li -> LiteReceiptItem(line = li) }
        }

        // Tender lines, skipping revoked payments; the group is omitted when
        // there are none.
        val visiblePayments = receipt.payments.filterNot { it.isRevoked }
        if (visiblePayments.isNotEmpty()) {
            Text(
                stringResource(R.string.receipts_payments),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            visiblePayments.forEach { payment ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // A blank code falls back to the payment channel's name.
                    val rcCode = payment.code.ifBlank { payment.paymentChannel.name }
                    Text(
                        paymentMethodText(rcCode, payment.name),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    MoneyText(amount = payment.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        LiteReceiptActions(receipt, null)

        // An empty notice shows nothing. Any other text from the model appears in the primary
        // colour above the buttons.
        if (notice.isNotEmpty()) {
            Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        // Actions: one row on wide screens, stacked in a column on narrow ones.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
            // For example, a 400dp-wide sheet stacks the buttons, each at full width. At 600dp,
            // the three sit in one row and share the width equally.
            val narrow = maxWidth < 480.dp
            // The buttons are built once and take the modifier from the caller, so both layouts
            // show the same three actions in the same order.
            val actions: @Composable (Modifier) -> Unit = { m ->
                // Change payment, Refund and Reprint share the same modifier.
                OutlinedButton(onClick = onChangePayment, modifier = m.automationId("btnChangePayment")) { Text(stringResource(R.string.receipts_change_payment)) }
                OutlinedButton(onClick = onRefund, modifier = m.automationId("btnRefund")) { Text(stringResource(R.string.receipts_refund)) }
                Button(onClick = onReprint, modifier = m.automationId("btnReprint"), enabled = !reprinting) {
                    // While a reprint runs, the button is disabled and its label switches to the
                    // printing text, which stops a second reprint from being started.
                    Text(stringResource(if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
                }
            }
            if (narrow) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    actions(Modifier.fillMaxWidth().heightIn(min = 56.dp))
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight modifier is created inside the Row's scope and then passed into
                    // the lambda, so the Row resolves it and gives each button an equal share of
                    // the width.
                    actions(Modifier.weight(1f).heightIn(min = 56.dp))
                }
            }
        }
    }
}
