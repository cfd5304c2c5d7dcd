/*
 * Draws the register from PosViewModel state and sends taps, scans and one-shot requests back to
 * the view model or out to the host callbacks. The state is collected once; its value drives the
 * header, search row, category chips, product grid, cart sheet and checkout bar, and the holder
 * itself is handed to the grid's item content. Effects tie the view model to the screen's time on
 * display: scanning starts on entry and is undone by the returned disposables, and added-feedback,
 * pending-options and pending-open-amount requests are each consumed once. Remembered local flags
 * open the dialogs drawn after the scaffold: open amount, cancel ticket, close till, saved tickets
 * and replace confirmation.
 */
package com.garnevel.retail.lite.ui.pos

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LocalLitePriceGate
import com.garnevel.core.liteui.LiteCartSheet
import com.garnevel.core.liteui.LiteCategoryChips
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LiteCounterHeader
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.core.posui.counter.UnknownScanPrompt
import com.garnevel.retail.lite.R
import java.math.BigDecimal
import java.util.UUID

/** The save-ticket (hold) glyph on the register's header. */
val PosPauseIcon: ImageVector get() = Icons.Filled.Pause

/**
 * The register: header with the cashier chip and the ticket actions, the search / scan field,
 * category chips, the product grid, and the cart sheet with the checkout bar.
 *
 * Taps and scans go through [PosViewModel]; a product with options opens [onAddItem], an
 * unknown scanned code offers [onRequestBarcodeEntry], a cart line's count opens [onModifyItem].
 * [syncLine] is drawn under the header (the host's sync state); [overlay] is drawn over the
 * whole screen (the host's banners).
 */
@Composable
fun PosScreen(
    vm: PosViewModel,
    onCheckout: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseTill: () -> Unit,
    onLockTill: () -> Unit,
    onOpenReceipts: () -> Unit,
    onModifyItem: (UUID) -> Unit,
    onAddItem: (UUID) -> Unit,
    onRequestBarcodeEntry: (String) -> Unit,
    syncLine: @Composable () -> Unit = `ComposableSingletons$PosScreenKt`.emptySyncLine,
    overlay: @Composable BoxScope.() -> Unit = `ComposableSingletons$PosScreenKt`.emptyOverlay,
) {
    // The State holder is kept as well as its value because it is passed on to ItemContent for
    // every grid cell.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    // Read from the composition and passed into each grid item.
    val priceGate = LocalLitePriceGate.current

    // The till session may have changed while another screen was on top.
    LaunchedEffect(Unit) { vm.onShown() }
    // Hardware scans reach this view model only while the register is on screen.
    DisposableEffect(vm) {
        // Keyed on vm, so a different view model instance disposes the old effect and starts the
        // scanner for the new one.
        vm.startHardwareScanner()
        ScannerStopDisposable(vm)
    }
    // Same key as the scanner effect and declared after it, so on entry the scanner is started
    // before scanning is marked active.
    DisposableEffect(vm) {
        vm.setHardwareScanActive(true)
        ScanActiveDisposable(vm)
    }
    // A short beep confirms each add; devices without a tone generator stay silent.
    val tone = remember {
        // Remembered without a key, so it is built once while the screen stays composed; 60 is the
        // volume on ToneGenerator's 0–100 scale, and a constructor failure leaves tone null.
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull()
    }
    // tone never changes after remember, so this disposes only when the screen leaves; a null tone
    // is passed through as is.
    DisposableEffect(tone) { ToneGeneratorDisposable(tone) }
    // Relaunches on every addedTick change and also runs on first composition; it beeps only when
    // consumeAddedFeedback returns non-null, so a tick with no pending feedback stays quiet.
    LaunchedEffect(state.addedTick) {
        if (vm.consumeAddedFeedback() != null) {
            // An 80 ms beep; a failing startTone is swallowed so feedback never breaks the add.
            runCatching { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80) }
        }
    }

    // One-shot requests from the view model: options open the options screen, open-amount
    // products open the amount dialog.
    val openAmountProduct = remember { mutableStateOf<Product?>(null) }
    // Shared with OpenAmountDialog, which edits it directly through the MutableState.
    val openAmountText = remember { mutableStateOf("") }
    // The effect relaunches whenever the pending id changes, including back to null after
    // consumption, where it returns at once.
    LaunchedEffect(state.pendingOptionsProductId) {
        val id = state.pendingOptionsProductId ?: return@LaunchedEffect
        // Cleared before onAddItem runs, so the same request cannot fire twice.
        vm.consumePendingOptions()
        onAddItem(id)
    }
    LaunchedEffect(state.pendingOpenAmountProductId) {
        val id = state.pendingOpenAmountProductId ?: return@LaunchedEffect
        vm.consumePendingOpenAmount()
        // If the id is not in allProducts this sets null and no dialog opens.
        openAmountProduct.value = state.allProducts.firstOrNull { it.productId == id }
        // Reset so the digits of a previous entry do not carry over into a new product's dialog.
        openAmountText.value = ""
    }

    var moreOpen by remember { mutableStateOf(false) }
    var confirmCancelTicket by remember { mutableStateOf(false) }
    var confirmCloseTill by remember { mutableStateOf(false) }
    var showSavedTickets by remember { mutableStateOf(false) }
    var replaceWith by remember { mutableStateOf<SavedTicket?>(null) }
    // Holds the id of the saved ticket whose row menu is open; null means none, and it is shared
    // by every saved-ticket row.
    val ticketMenuFor = remember { mutableStateOf<String?>(null) }
    // Incremented on undo; passed to every cart row's content.
    val swipeRevision = remember { mutableIntStateOf(0) }
    // Resolved here, in the composable body, and captured by the menu items' text lambdas below.
    val receiptsLabel = stringResource(R.string.pos_receipts)
    val lockTillLabel = stringResource(R.string.pos_lock_till)
    // Set by cart rows and cleared by the snackbar's undo or dismiss.
    val undoEntry = remember { mutableStateOf<CartUndoEntry<CartLine>?>(null) }

    LiteScaffold {
        Column(Modifier.fillMaxSize()) {
            LiteCounterHeader {
                SaleHeaderChips(
                    cashier = state.cashier,
                    tillNo = state.tillNo,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while a save is in progress, so a second tap cannot start another save
                // of the same cart.
                IconButton(
                    onClick = { vm.saveCurrentTicket() },
                    enabled = state.cart.isNotEmpty() && !state.savingTicket,
                    modifier = Modifier.automationId("btnHoldTicket"),
                    content = `ComposableSingletons$PosScreenKt`.saveTicketIcon,
                )
                Box {
                    IconButton(
                        onClick = { moreOpen = true },
                        modifier = Modifier.automationId("btnTicketMore"),
                        content = `ComposableSingletons$PosScreenKt`.ticketMoreIcon,
                    )
                    // Each item sets moreOpen to false before its action, so the menu never stays
                    // open behind a dialog or another screen.
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        // The count is appended in parentheses; with three saved tickets the label
                        // ends in " (3)".
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.pos_saved_tickets) + " (${state.savedTicketCount})") },
                            onClick = { moreOpen = false; showSavedTickets = true },
                            modifier = Modifier.automationId("menuSavedTickets"),
                        )
                        DropdownMenuItem(
                            text = { Text(receiptsLabel) },
                            onClick = { moreOpen = false; onOpenReceipts() },
                            modifier = Modifier.automationId("menuReceipts"),
                        )
                        DropdownMenuItem(
                            text = { Text(lockTillLabel) },
                            onClick = { moreOpen = false; onLockTill() },
                            modifier = Modifier.automationId("menuLockTill"),
                        )
                        // Only opens the confirmation; onCloseTill runs from the dialog's yes
                        // button.
                        DropdownMenuItem(
                            text = `ComposableSingletons$PosScreenKt`.closeTillText,
                            onClick = { moreOpen = false; confirmCloseTill = true },
                            modifier = Modifier.automationId("menuCloseTill"),
                        )
                        // Offered only while the cart has lines.
                        if (state.cart.isNotEmpty()) {
                            DropdownMenuItem(
                                text = `ComposableSingletons$PosScreenKt`.cancelTicketMenuText,
                                onClick = { moreOpen = false; confirmCancelTicket = true },
                                leadingIcon = `ComposableSingletons$PosScreenKt`.cancelTicketMenuIcon,
                                modifier = Modifier.automationId("menuCancelTicket"),
                            )
                        }
                    }
                }
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.automationId("btnSettings"),
                    content = `ComposableSingletons$PosScreenKt`.settingsIcon,
                )
            }
            // Placed between the header and the search row.
            syncLine()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Remembered with vm as key, so the same change handler is reused across
                // recompositions; the IME search action and the scan button both end in
                // submitBarcode.
                OutlinedTextField(
                    value = state.barcode,
                    onValueChange = remember(vm) { BarcodeChangeFunction(vm) },
                    modifier = Modifier.weight(1f).automationId("barcodeField"),
                    placeholder = `ComposableSingletons$PosScreenKt`.searchPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.submitBarcode() }),
                )
                IconButton(
                    onClick = { vm.submitBarcode() },
                    modifier = Modifier.automationId("btnScan"),
                    content = `ComposableSingletons$PosScreenKt`.scanIcon,
                )
            }
            // isNotBlank hides a notice made only of spaces as well as an empty one.
            if (state.notice.isNotBlank()) {
                Text(
                    state.notice,
                    modifier = Modifier.padding(horizontal = 16.dp).automationId("posNotice"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Chips are tagged "category-" plus the category name.
            LiteCategoryChips(
                items = state.categories,
                selected = state.selectedCategory,
                label = posCategoryLabel,
                onSelect = vm::selectCategory,
                automationIdOf = { "category-$it" },
            )
            val products = state.visibleProducts
            // Adaptive fits as many columns of at least 120 dp as the width allows: a 400 dp
            // screen leaves 376 dp after padding, and 3×120 + 2×8 = 376, so three columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy grids need unique keys, so every product in visibleProducts must have a
                // distinct productId; every cell spans one column.
                items(
                    count = products.size,
                    key = ItemKeyAt({ (it as Product).productId }, products),
                    span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, products),
                    contentType = ItemContentTypeAt(DefaultItemKey, products),
                ) { index ->
                    ItemContent(
                        products,
                        priceGate,
                        onAddItem,
                        vm,
                        stateHolder,
                        openAmountProduct,
                        openAmountText,
                    )(this, index)
                }
            }
            // The sheet and its undo snackbar exist only while the cart has lines.
            if (state.cart.isNotEmpty()) {
                LiteCartSheet {
                    val cart = state.cart
                    // The list is capped at 240 dp and scrolls past that.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                        // Keyed by lineId, which must be unique per line; rows get removeLine and
                        // the shared undo and revision state.
                        items(
                            count = cart.size,
                            key = CartSheetItemKeyLambda({ (it as CartLine).lineId }, cart),
                            contentType = CartSheetItemContentTypeLambda(CartSheetNullItemLambda, cart),
                            itemContent = cartSheetItemContent(
                                cart,
                                state,
                                vm::removeLine,
                                swipeRevision,
                                undoEntry,
                                onModifyItem,
                            ),
                        )
                    }
                    // Undo restores the entry's lines, clears the entry, then increments
                    // swipeRevision; dismiss only clears the entry.
                    CartUndoSnackbar(
                        entry = undoEntry.value,
                        onUndo = {
                            undoEntry.value?.let(vm::restoreLines)
                            undoEntry.value = null
                            swipeRevision.intValue++
                        },
                        onDismiss = { undoEntry.value = null },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
            // The count label picks the singular string only when itemCount is exactly 1, so both
            // 0 and 2 use the plural; onSaveTicket is null on an empty cart.
            LiteCheckoutBar(
                itemCount = state.itemCount,
                total = state.total,
                enabled = state.cart.isNotEmpty(),
                onClick = onCheckout,
                modifier = Modifier.automationId("checkoutBar"),
                actionLabel = stringResource(R.string.pos_checkout),
                itemCountLabel = "${state.itemCount} " +
                    stringResource(if (state.itemCount == 1) R.string.pos_item else R.string.pos_items),
                onSaveTicket = if (state.cart.isNotEmpty()) ({ vm.saveCurrentTicket() }) else null,
            )
        }
        // Both outcomes consume the quick-add request; create also hands the scanned code to the
        // host.
        state.pendingQuickAddBarcode?.let { code ->
            UnknownScanPrompt(
                code = code,
                onCreate = {
                    vm.consumeQuickAdd()
                    onRequestBarcodeEntry(code)
                },
                onDismiss = vm::consumeQuickAdd,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
        }
        // Drawn last inside the scaffold so it sits above all the register content.
        overlay()
    }

    // Shown while a product is set; confirming adds the amount then clears the product, while
    // dismissing clears only the product and the text is reset at the next request.
    openAmountProduct.value?.let { product ->
        OpenAmountDialog(product, openAmountText, onDismiss = { openAmountProduct.value = null }) { amount ->
            vm.addOpenAmount(product, amount)
            openAmountProduct.value = null
        }
    }
    // The cart is cleared only from the yes button.
    if (confirmCancelTicket) {
        AlertDialog(
            onDismissRequest = { confirmCancelTicket = false },
            title = `ComposableSingletons$PosScreenKt`.cancelTicketTitle,
            confirmButton = {
                TextButton(
                    onClick = { confirmCancelTicket = false; vm.clearCart() },
                    modifier = Modifier.automationId("btnCancelTicketYes"),
                    content = `ComposableSingletons$PosScreenKt`.yesCancelTicketText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmCancelTicket = false },
                    content = `ComposableSingletons$PosScreenKt`.noCancelTicketText,
                )
            },
        )
    }
    // onCloseTill runs only after confirming here.
    if (confirmCloseTill) {
        AlertDialog(
            onDismissRequest = { confirmCloseTill = false },
            title = `ComposableSingletons$PosScreenKt`.closeTillText,
            text = `ComposableSingletons$PosScreenKt`.closeTillConfirmText,
            confirmButton = {
                TextButton(
                    onClick = { confirmCloseTill = false; onCloseTill() },
                    modifier = Modifier.automationId("btnCloseTillYes"),
                    content = `ComposableSingletons$PosScreenKt`.yesCloseTillText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmCloseTill = false },
                    content = `ComposableSingletons$PosScreenKt`.noCloseTillText,
                )
            },
        )
    }
    // Read at composition, so the list shows the saved tickets as of the latest state.
    if (showSavedTickets) {
        val tickets = state.savedTickets
        // Restoring over a cart in progress asks first; an empty cart restores at once.
        val select: (SavedTicket) -> Unit = { ticket ->
            showSavedTickets = false
            if (state.cart.isEmpty()) vm.activateSavedTicket(ticket.id) else replaceWith = ticket
        }
        // Selecting a row closes this dialog first, then either restores at once or hands over to
        // the replace dialog.
        AlertDialog(
            onDismissRequest = { showSavedTickets = false },
            title = `ComposableSingletons$PosScreenKt`.savedTicketsTitle,
            text = {
                if (tickets.isEmpty()) {
                    // Shown instead of the list when there are no saved tickets.
                    Text(stringResource(R.string.pos_no_saved_tickets))
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed by ticket id, which must be unique; each row gets the select
                        // action, the shared menu state and a cancel action.
                        items(
                            count = tickets.size,
                            key = SavedTicketsKey({ it.id }, tickets),
                            contentType = SavedTicketsContentType(SavedTicketsNullKey, tickets),
                            itemContent = { index -> SavedTicketItem(tickets, select, ticketMenuFor) { vm.cancelSavedTicket(it.id) }(this, index) },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { showSavedTickets = false },
                    content = `ComposableSingletons$PosScreenKt`.closeSavedTicketsText,
                )
            },
        )
    }
    // Shown only after selecting a saved ticket while the cart had lines; activateSavedTicket runs
    // only on yes.
    replaceWith?.let { ticket ->
        AlertDialog(
            onDismissRequest = { replaceWith = null },
            text = `ComposableSingletons$PosScreenKt`.replaceCurrentTicketText,
            confirmButton = {
                TextButton(
                    onClick = { replaceWith = null; vm.activateSavedTicket(ticket.id) },
                    modifier = Modifier.automationId("btnReplaceTicketYes"),
                    content = `ComposableSingletons$PosScreenKt`.yesReplaceTicketText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { replaceWith = null },
                    content = `ComposableSingletons$PosScreenKt`.noReplaceTicketText,
                )
            },
        )
    }
}
