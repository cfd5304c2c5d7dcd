/*
 * Shows the register's receipt history: a header, the takings bar, the day picker, a search field
 * and status chips sit above a lazy list of receipt cards, with a detail sheet for the tapped
 * receipt and a change-payment sheet. ReceiptListScreen wraps the content in the lite scaffold,
 * and the content reads two flows: the view model's screen state and the correction controller's
 * state. Every user action goes back to the view model, and the screen redraws from the state it
 * publishes. Tapping a row calls select, which fills state.selected and opens the detail sheet.
 * The sheet's buttons then reprint, hand the receipt to the refund callback, or start a tender
 * correction that the change-payment sheet carries on.
 */
package com.garnevel.fullservice.lite.ui.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.core.posui.receipts.ReceiptDayPicker
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.core.posui.receipts.ReceiptFilter
import com.garnevel.core.posui.receipts.receiptSaleStamp
import com.garnevel.core.posui.receipts.ReceiptTimeline
import com.garnevel.core.posui.receipts.ReceiptFilterChips
import com.garnevel.core.posui.receipts.TillTakingsBar
import com.garnevel.feature.refund.ReceiptRefund
import com.garnevel.fullservice.lite.R
import java.time.ZoneId

/**
 * Receipt history: a header, the till takings bar, the day picker, a search field, filter chips,
 * the filtered receipt list, a detail sheet for the selected receipt and the change-payment sheet.
 */
@Composable
private fun ReceiptListScreenContent(
    model: ReceiptListViewModel,
    onBack: () -> Unit,
    onRefund: (Receipt) -> Unit = {},
) {
    // Each value the view model publishes recomposes the screen, and collection pauses while the
    // lifecycle is below STARTED.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // The chip choice lives here rather than in the view model, so rememberSaveable keeps it
    // across configuration changes, and the model never sees it.
    var filter by rememberSaveable { mutableStateOf(ReceiptFilter.All) }
    // The chip-filtered timeline over the loaded receipts and app orders.
    val visible = remember(state.receipts, state.appOrders, filter) {
        // The list is recomputed only when the receipts, the app orders or the chip change.
        // state.searchTerm is not a key, so typing changes this list only through the receipts and
        // orders the model publishes after onSearch.
        ReceiptTimeline.visible(state.receipts, state.appOrders, true, filter)
    }

    // Reload the receipts and the takings whenever the screen resumes.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed. An observer added to an already resumed lifecycle is brought up to date with
    // ON_RESUME, so the first load also happens here, not only returns from other screens.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The receipts are reloaded before the takings are refreshed, and both run on
                // every resume, including returning from a refund.
                model.onAppear()
                model.refreshTakings()
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Without this removal, a composition that has left the screen would keep calling the view
        // model on later resumes.
        ReceiptListOnDispose(lifecycle, observer)
    }

    // Only the list box below carries a weight, so the header, takings, picker, search and chips
    // keep their natural heights and the list takes whatever height remains.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header row holds only the title, and onBack is not wired to anything in this
            // content.
            Text(stringResource(R.string.receipts_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }

        // The register's running takings.
        TillTakingsBar(
            state.takings,
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            true,
        )

        // The shared day picker.
        ReceiptDayPicker(state.presets, state.dateFilter, model::selectRange, Modifier.padding(horizontal = 12.dp))

        // Word search over the loaded receipts.
        OutlinedTextField(
            value = state.searchTerm,
            onValueChange = model::onSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).automationId("receiptSearch"),
            placeholder = ComposableSingletonsReceiptListScreenKt.searchPlaceholder,
            singleLine = true,
        )

        // Mutually exclusive status chips.
        ReceiptFilterChips(ReceiptFilter.chips(true), filter, { filter = it }, Modifier.padding(horizontal = 12.dp))

        // weight(1f) is the column's flexible slot, and centring makes the spinner and the empty
        // message sit in the middle of the free area.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when {
                // Loading is checked first, so the spinner replaces the list even when receipts
                // from an earlier load are still in state.
                state.loading -> CircularProgressIndicator()
                // The empty message depends on context. For example, with the Refunded chip and no
                // matches it says the filter found nothing, even when past days are allowed. With
                // All and past days allowed it says the range is empty. Otherwise it shows the
                // plain no-receipts text.
                visible.isEmpty() -> Text(stringResource(
                    when {
                        filter != ReceiptFilter.All -> com.garnevel.core.posui.R.string.receipts_filter_none
                        state.allowPastDays -> com.garnevel.core.posui.R.string.receipts_range_none
                        else -> R.string.receipts_none
                    }
                ), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp).automationId("receiptList"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by entry.key, so a reload that reorders entries keeps each
                    // row's identity. LazyColumn throws if two entries share a key, so
                    // ReceiptTimeline.visible must yield unique keys.
                    items(
                        count = visible.size,
                        key = ItemsKeyLambda({ (it as ReceiptEntry).key }, visible),
                        contentType = ItemsContentTypeLambda(ItemsDefaultKey, visible),
                    ) { i ->
                        // An app order gets its own row; a local receipt gets the tappable card.
                        ReceiptItemContent(visible, model, stateHolder)(this, i)
                    }
                }
            }
        }
    }

    // Detail sheet for the selected receipt; dismissing clears the selection.
    state.selected?.let { selected ->
        ModalBottomSheet(
            onDismissRequest = { model.clearSelection() },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            modifier = Modifier.automationId("receiptDetail"),
            sheetMaxWidth = 600.dp,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // The table number is looked up by receiptId and may be null, in which case the
            // caption leaves out the table. Refunding clears the selection first, so the sheet
            // closes before the outer callback runs. With the default no-op callback, Refund only
            // closes the sheet.
            ReceiptDetail(
                receipt = selected,
                zone = model.tenantZone,
                tableNo = state.tableNumbers[selected.receiptId],
                reprinting = state.reprinting,
                notice = state.notice,
                onReprint = remember(model) { ReprintAction(model) },
                onRefund = { model.clearSelection(); onRefund(selected) },
                onChangePayment = { model.correction.begin(selected) },
            )
        }
    }

    // The change-payment sheet, driven by the tender correction controller.
    val correctionState by model.correction.state.collectAsStateWithLifecycle()
    // The sheet is composed outside the detail sheet and on every recomposition, so it does not
    // depend on a receipt staying selected. The only entry point shown here is correction.begin
    // from the detail sheet's change-payment button. Each step of the sheet, from PIN through
    // split entries and reason to confirm or cancel, calls straight into the correction
    // controller.
    ChangePaymentSheet(
        correctionState,
        model.correction::submitPin,
        model.correction::selectType,
        model.correction::enterSplitMode,
        model.correction::setSplitAmount,
        model.correction::addSplitEntry,
        model.correction::removeSplitEntry,
        model.correction::setReason,
        model.correction::confirm,
        model.correction::cancel,
        model.demoSupervisorRoster(),
    )
}

/**
 * The row builds one tappable card per receipt. The left column stacks the number with its refund
 * badge, the customer and the caption, and the payment pill and the total sit to its right. The
 * row is stateless: the refund status and table number are computed by the caller and passed in,
 * and a tap only calls onClick.
 */
@Composable
internal fun ReceiptRow(receipt: Receipt, zone: ZoneId?, tableNo: String?, refund: ReceiptRefund, onClick: () -> Unit) {
    // A receipt card: number with refund badge, customer, caption, payment badge and total.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .automationId("receiptRow-${receipt.receiptId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // Only the text column has a weight, so the payment pill and the total keep their natural
        // widths and the text column gives up space on narrow screens.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A middle ellipsis keeps both the start and the end of a long receipt number
                    // visible on one line.
                    Text(receipt.no, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                    // NONE shows no badge at all. FULL gets the error container colours, and every
                    // other status gets the tertiary colours with the shorter refunded label.
                    if (refund != ReceiptRefund.NONE) {
                        // The label and both colours are destructured from one Triple, so a single
                        // Surface below serves both badge styles.
                        val (label, container, onContainer) = if (refund == ReceiptRefund.FULL) {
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
                            shape = MaterialTheme.shapes.small,
                            color = container,
                            contentColor = onContainer,
                            modifier = Modifier.automationId("receiptRefundBadge-${receipt.receiptId}"),
                        ) {
                            Text(
                                label,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
                // A blank customer name drops the line entirely, rather than leaving an empty gap
                // between the number and the caption.
                if (receipt.customerName.isNotBlank()) {
                    Text(receipt.customerName, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // The sale stamp, table and cashier, joined by " · ".
                val caption = listOfNotNull(
                    receiptSaleStamp(receipt, zone),
                    tableNo?.let { stringResource(R.string.receipts_table, it) },
                    receipt.cashier?.takeIf(String::isNotBlank),
                ).joinToString(" · ")
                // listOfNotNull drops missing parts before joining, and takeIf turns a blank
                // cashier into null. For example, a receipt with no table and a cashier of ""
                // shows only the sale stamp, with no stray separator.
                Text(
                    caption,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The payment-method pill.
            PaymentChannelBadge(
                receipt.payments,
                Modifier.automationId("receiptPaymentBadge-${receipt.receiptId}"),
                true,
            )
            // The total after tax is the last child, so it sits at the right edge of the card.
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Full receipt detail: header, lines, non-revoked payments, receipt actions, the last notice and
 * the change-payment, refund and reprint buttons.
 */
@Composable
fun ReceiptDetail(
    receipt: Receipt,
    zone: ZoneId?,
    tableNo: String?,
    reprinting: Boolean,
    notice: String,
    onReprint: () -> Unit,
    onRefund: () -> Unit,
    onChangePayment: () -> Unit = {},
) {
    // Padded by the navigation bar inset so the actions stay reachable.
    Column(
        modifier = Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // SpaceBetween pushes the total to the right edge, opposite the number and caption block.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column {
                // The receipt number here has no line limit, unlike the row, so a long number
                // wraps instead of being shortened.
                Text(receipt.no, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The same stamp, table and cashier caption the row shows.
                val caption = listOfNotNull(
                    receiptSaleStamp(receipt, zone),
                    tableNo?.let { stringResource(R.string.receipts_table, it) },
                    receipt.cashier?.takeIf(String::isNotBlank),
                ).joinToString(" · ")
                Text(
                    caption,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            MoneyText(receipt.totalAfterTax, style = MaterialTheme.typography.titleLarge)
        }
        // The items heading appears only when the receipt has lines, so an empty receipt shows no
        // orphan heading.
        if (receipt.items.isNotEmpty()) {
            Text(stringResource(R.string.receipts_items), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            receipt.items.forEach { LiteReceiptItem(it) }
        }
        // Revoked payments are hidden, but the header total still shows totalAfterTax, so the
        // listed amounts need not add up to it. If every payment is revoked, the whole payments
        // section disappears.
        val payments = receipt.payments.filterNot { it.isRevoked }
        if (payments.isNotEmpty()) {
            Text(stringResource(R.string.receipts_payments), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            payments.forEach {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    // Falls back to the payment channel when the payment has no code.
                    val code = it.code.ifBlank { it.paymentChannel.name }
                    // The fallback means paymentMethodText never gets a blank code, because an
                    // enum name is never empty.
                    Text(paymentMethodText(code, it.name),
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Each amount is right-aligned opposite its method label by the row's
                    // SpaceBetween arrangement.
                    MoneyText(it.amount, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        LiteReceiptActions(receipt, null)
        // The view model's last notice is shown only when non-empty, in the primary colour to set
        // it apart from the grey captions.
        if (notice.isNotEmpty()) {
            Text(notice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // BoxWithConstraints exposes the sheet's actual width as maxWidth, and the branch below
        // uses it to choose the button layout.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
            // The action buttons: stacked on narrow screens, side by side on wide ones, each at least 56dp tall.
            @Composable
            fun actions(modifier: Modifier) {
                // The buttons appear in the same order in both layouts: change payment, then
                // refund, then reprint.
                OutlinedButton(
                    onClick = onChangePayment,
                    modifier = modifier.automationId("btnChangePayment"),
                    content = ComposableSingletonsReceiptListScreenKt.changePaymentText,
                )
                OutlinedButton(
                    onClick = onRefund,
                    modifier = modifier.automationId("btnRefund"),
                    content = ComposableSingletonsReceiptListScreenKt.refundText,
                )
                // Reprint is disabled while a print is in progress, so repeated taps cannot start
                // a second one. The label switches to the printing text for the same period.
                Button(onClick = onReprint, enabled = !reprinting, modifier = modifier.automationId("btnReprint")) {
                    Text(stringResource(if (reprinting) R.string.receipts_printing else R.string.receipts_reprint))
                }
            }
            // The comparison is strict. For example, at 479dp the buttons stack full width, and at
            // exactly 480dp they share one row.
            if (maxWidth < 480.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each stacked button fills the width and is at least 56dp tall.
                    actions(Modifier.fillMaxWidth().heightIn(min = 56.dp))
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    // The caller builds the modifier because weight exists only inside RowScope.
                    // The three buttons get equal thirds of the row, and one shared button body
                    // serves both layouts.
                    actions(Modifier.weight(1f).heightIn(min = 56.dp))
                }
            }
        }
    }
}

/**
 * The public entry point puts the content inside the lite secondary scaffold with the fnb palette
 * and passes the view model and callbacks through unchanged. Leaving out onRefund means the Refund
 * button only closes the detail sheet.
 */
@Composable
fun ReceiptListScreen(
    vm: ReceiptListViewModel,
    onBack: () -> Unit,
    onRefund: (Receipt) -> Unit = {},
) {
    // The scaffold is given the fnb palette explicitly, and the content is its only child.
    LiteSecondaryScaffold(LitePalette.fnb) {
        ReceiptListScreenContent(vm, onBack, onRefund)
    }
}
