/*
 * Drives the counter sale screen from one PosViewModel state flow plus local remembered flags that
 * decide which sheet or dialog is open. One-shot requests carried in state (product options, open
 * amounts, added-item feedback and unknown barcodes) are read in effects or in composition and
 * then consumed on the view model, so each one acts once. Cart swipes go through the two removal
 * classes at the end, which fill the shared undo holders before removing anything. The undo bars
 * restore through the view model and bump swipeRevision. The hardware scanner and the beep
 * generator are tied to this composition through disposable effects.
 */
package com.garnevel.mixedrice.lite.ui.pos

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.LocalLitePriceGate
import com.garnevel.core.liteui.LiteCartLineRow
import com.garnevel.core.liteui.LiteCartSheet
import com.garnevel.core.liteui.LiteCategoryChips
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LiteCounterHeader
import com.garnevel.core.liteui.LiteServiceMode
import com.garnevel.core.liteui.savedTicketTitle
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.core.posui.counter.UnknownScanPrompt
import com.garnevel.mixedrice.lite.R
import java.util.UUID

/** The save-ticket (park) glyph. */
internal val PosPauseIcon: ImageVector get() = Icons.Filled.Pause

/**
 * The counter's plate-sale screen: the header (cashier, till, saved tickets, settings and the
 * till menu), the host's [counterSync] strip, the search / barcode field, category chips, the
 * dish grid, the dine-in / takeaway switch and the checkout bar. A dish without options asks for
 * its portion and adds a portioned line; a long press on a tile opens its sold-out sheet. The
 * cart opens in a bottom sheet where a line (or one of its add-ons) is swiped away with an undo;
 * parked tickets open in their own sheet. While the screen shows, hardware scans go to
 * [PosViewModel.onHardwareScan].
 */
@Composable
fun PosScreen(
    viewModel: PosViewModel,
    onCheckout: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseTill: () -> Unit,
    onOpenReceipts: () -> Unit,
    onModifyLine: (UUID) -> Unit,
    onProductOptions: (UUID) -> Unit,
    onEditChoices: (UUID) -> Unit,
    onLockTill: () -> Unit,
    onUnknownBarcode: (String) -> Unit,
    counterSync: @Composable () -> Unit,
) {
    // The State holder is kept alongside its current value because the grid item content receives
    // the holder itself rather than a snapshot.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    // Read from the composition local at this point and passed unchanged to every grid tile. The
    // type allows null.
    val priceGate: LitePriceGate? = LocalLitePriceGate.current
    // A non-null failure keeps the kitchen print alert at the end of this function open until
    // clearKitchenPrintFailure is called.
    val kitchenFailure by viewModel.kitchenPrintFailure.collectAsStateWithLifecycle()

    // These flags use remember, not rememberSaveable, so an open sheet, menu or dialog starts
    // closed again after the activity is recreated.
    var cartOpen by remember { mutableStateOf(false) }
    var ticketsOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    var confirmCloseTill by remember { mutableStateOf(false) }
    // cancelTicket and replaceWith hold the ticket awaiting confirmation. A non-null value shows
    // the matching dialog, and null hides it.
    var cancelTicket by remember { mutableStateOf<SavedTicket?>(null) }
    var replaceWith by remember { mutableStateOf<SavedTicket?>(null) }
    // Shared with the grid tiles and the pending-open-amount effect. A non-null product shows the
    // amount dialog, and the text is reset to empty each time a product is staged.
    val openAmountProduct = remember { mutableStateOf<Product?>(null) }
    val openAmountText = remember { mutableStateOf("") }
    // The dish waiting for its portion choice.
    val portionProduct = remember { mutableStateOf<Product?>(null) }
    // Undo for the last swiped-away line or add-on; a new swipe replaces the previous one.
    val undoEntry = remember { mutableStateOf<CartUndoEntry<CartLine>?>(null) }
    // The add-on undo entry carries only the add-on and its index, so the line it came from is
    // kept separately. onRemoveAddOn fills addOnUndoLine before the view model removes the add-on.
    val addOnUndo = remember { mutableStateOf<CartUndoEntry<AddOnItem>?>(null) }
    val addOnUndoLine = remember { mutableStateOf<UUID?>(null) }
    // Bumped on undo so rows that were swiped away come back unswiped.
    val swipeRevision = remember { mutableStateOf(0) }

    // Keyed on Unit, so refreshTill runs once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshTill() }

    // Hardware scans reach this screen only while it is shown.
    DisposableEffect(viewModel) {
        // The object returned as the effect result is disposed when the screen leaves composition
        // or the view model instance changes.
        viewModel.startHardwareScanner()
        PosHardwareScannerDisposer(viewModel)
    }
    DisposableEffect(viewModel) {
        // A separate effect with the same key. Effects run in composition order, so activation is
        // set after the scanner has been started above.
        viewModel.setHardwareScanActive(true)
        PosScanActiveDisposer(viewModel)
    }

    // One short beep for each dish added.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull() }
    // Keyed on tone, which stays the same object for the life of this composition, so it is
    // released once, when the screen leaves composition.
    DisposableEffect(tone) { PosToneGeneratorDisposer(tone) }
    LaunchedEffect(state.addedTick) {
        // addedTick only triggers the check. The beep plays only if consumeAddedFeedback returns
        // non-null, so a tick with nothing pending stays silent. 80 is the tone length in
        // milliseconds, and a null tone skips the beep.
        if (viewModel.consumeAddedFeedback() != null) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
    }

    // Requests staged by a scan or a search are handed on once.
    LaunchedEffect(state.pendingOptionsProductId) {
        // A null id, including the one seen after consumption clears it, does nothing.
        val id = state.pendingOptionsProductId ?: return@LaunchedEffect
        // Consumed before onProductOptions leaves the screen, so the request is already cleared in
        // the view model when navigation starts.
        viewModel.consumePendingOptions()
        onProductOptions(id)
    }
    LaunchedEffect(state.pendingOpenAmountProductId) {
        val id = state.pendingOpenAmountProductId ?: return@LaunchedEffect
        // If no product in allProducts has that id, the dialog stays closed, but the request is
        // still consumed below.
        openAmountProduct.value = state.allProducts.firstOrNull { it.productId == id }
        openAmountText.value = ""
        viewModel.consumePendingOpenAmount()
    }

    Column(Modifier.fillMaxSize()) {
        LiteCounterHeader {
            Column(Modifier.weight(1f)) {
                Text(state.cashier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (state.tillNo.isNotBlank()) {
                    Text(
                        stringResource(R.string.pos_till_number, state.tillNo),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            TextButton(
                onClick = { ticketsOpen = true },
                modifier = Modifier.automationId("btnSavedTickets"),
            ) { Text(stringResource(R.string.pos_saved_tickets) + " (" + state.savedTicketCount + ")") }
            IconButton(onClick = onOpenSettings, modifier = Modifier.automationId("btnPosSettings"), content = ComposableSingletons.settingsIcon)
            Box {
                TextButton(onClick = { moreOpen = true }, modifier = Modifier.automationId("btnPosMore")) {
                    Text(stringResource(R.string.pos_more))
                }
                // Each item closes the menu before it acts. Close till only raises the
                // confirmation dialog, and onCloseTill is called from that dialog.
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pos_receipts)) },
                        onClick = { moreOpen = false; onOpenReceipts() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pos_lock_till)) },
                        onClick = { moreOpen = false; onLockTill() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pos_close_till)) },
                        onClick = { moreOpen = false; confirmCloseTill = true },
                    )
                }
            }
        }
        // Composed by the caller between the header and the search field.
        counterSync()
        // Both the Search and the Done keyboard actions submit whatever state.barcode holds. The
        // text itself flows through PosBarcodeChangeReference, remembered per view model.
        OutlinedTextField(
            value = state.barcode,
            onValueChange = remember(viewModel) { PosBarcodeChangeReference(viewModel) },
            singleLine = true,
            placeholder = ComposableSingletons.searchPlaceholder,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.submitBarcode() }, onDone = { viewModel.submitBarcode() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("posSearch"),
        )
        // Each category string serves as its own label, and its automation id is "posCategory-"
        // followed by that string.
        LiteCategoryChips(
            items = state.categories,
            selected = state.selectedCategory,
            label = { it },
            onSelect = viewModel::selectCategory,
            automationIdOf = { "posCategory-$it" },
        )
        // Shown only while notice is non-empty, in the error colour.
        if (state.notice.isNotEmpty()) {
            Text(
                state.notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("posNotice"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        val visible: List<Product> = state.visibleProducts
        // Adaptive cells fit as many columns of at least 110 dp as the width allows. On a 360 dp
        // screen, 336 dp remain after 12 dp of padding on each side. Three columns would need 346
        // dp with two 8 dp gaps, so two columns are used.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 110.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().automationId("posGrid"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by product id string, so a tile keeps its remembered state when the
            // filtered list changes order. Two products with the same id in the list would make
            // the lazy grid throw on the duplicate key. Each item spans one cell.
            items(
                count = visible.size,
                key = PosLazyItemKey({ (it as Product).productId.toString() }, visible),
                span = PosLazyGridItemSpan({ _, _ -> GridItemSpan(1) }, visible),
                contentType = PosLazyContentType(PosLazyNullKey, visible),
            ) { index ->
                PosScreenItemContent(visible, priceGate, onProductOptions, stateHolder, openAmountProduct, openAmountText, portionProduct)(this, index)
            }
        }
        Box(Modifier.padding(horizontal = 12.dp)) {
            // The handler is remembered per view model, so the service-mode switch gets the same
            // callback on every recomposition.
            LiteServiceMode(takeaway = state.takeaway, onChange = remember(viewModel) { PosTakeawayReference(viewModel) })
        }
        // Checkout is enabled only while the cart has lines. Save ticket goes to the view model,
        // and open ticket only sets cartOpen.
        LiteCheckoutBar(
            itemCount = state.itemCount,
            total = state.total,
            enabled = state.cart.isNotEmpty(),
            onClick = onCheckout,
            actionLabel = stringResource(R.string.pos_checkout),
            onSaveTicket = { viewModel.saveCurrentTicket() },
            onOpenTicket = { cartOpen = true },
        )
    }

    // An emptied cart closes its sheet.
    LaunchedEffect(cartOpen, state.cart.isEmpty()) {
        // Also keyed on cartOpen, so opening the sheet while the cart is already empty resets the
        // flag straight away.
        if (state.cart.isEmpty()) cartOpen = false
    }

    // The cart check here also keeps the sheet from showing in the frame before the effect above
    // clears cartOpen.
    if (cartOpen && state.cart.isNotEmpty()) {
        ModalBottomSheet(
            onDismissRequest = { cartOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            LiteCartSheet {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.pos_current_sale),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // Clearing the cart also closes the sheet in the same click, without waiting
                    // for the empty-cart effect.
                    TextButton(
                        onClick = { viewModel.clearCart(); cartOpen = false },
                        modifier = Modifier.automationId("btnClearCart"),
                        content = ComposableSingletons.deleteButtonText,
                    )
                    TextButton(onClick = { cartOpen = false }, content = ComposableSingletons.cartCloseButtonText)
                }
                val lines = state.cart
                // Remembered per view model, so the callback keeps one identity across
                // recompositions of the sheet.
                val onRemoveLine: (CartLine) -> Unit = remember(viewModel) { { line -> viewModel.removeLine(line.lineId) } }
                // The line id is stored before the add-on is removed, so addOnUndoLine already
                // names the line once the add-on undo bar can be tapped.
                val onRemoveAddOn: (CartLine, Int) -> Unit = remember(viewModel) {
                    { line, index ->
                        addOnUndoLine.value = line.lineId
                        viewModel.removeAddOn(line.lineId, index)
                    }
                }
                // A plain line opens the quantity / discount editor; a configured one reopens its
                // choices with the line's quantity and discount as the draft.
                val onCount: (CartLine) -> Unit = { line ->
                    cartOpen = false
                    if (line.isPlain) {
                        onModifyLine(line.lineId)
                    } else {
                        // The line's quantity, discount and discountPercent become the draft
                        // before navigation starts, so the draft is in place when the choices
                        // screen opens. The sheet is closed first in both branches.
                        viewModel.beginChoiceEdit(line.lineId, line.quantity, line.discount, line.discountPercent)
                        onEditChoices(line.lineId)
                    }
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false).automationId("cartLines")) {
                    // Keyed by line id string, so duplicate line ids in the cart would make the
                    // list throw.
                    items(count = lines.size, key = { i -> lines[i].lineId.toString() }) { index ->
                        CartSheetItemContent(lines, state, onRemoveLine, swipeRevision, addOnUndo, undoEntry, onCount, onRemoveAddOn)(this, index)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(stringResource(R.string.pos_total), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    MoneyText(state.total, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    // Undo bars for the last swiped-away line or add-on.
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomCenter) {
        Column {
            // The order is restore, clear, then bump. restoreLines receives the whole entry,
            // including the positions recorded at removal.
            CartUndoSnackbar(
                entry = undoEntry.value,
                onUndo = {
                    undoEntry.value?.let(viewModel::restoreLines)
                    undoEntry.value = null
                    swipeRevision.value++
                },
                onDismiss = { undoEntry.value = null },
            )
            // The restore needs both the entry and its line id. If either is null, undo only
            // clears the bar and bumps the revision, without restoring anything.
            CartUndoSnackbar(
                entry = addOnUndo.value,
                onUndo = {
                    val entry = addOnUndo.value
                    val lineId = addOnUndoLine.value
                    if (entry != null && lineId != null) viewModel.restoreAddOn(lineId, entry)
                    addOnUndo.value = null
                    swipeRevision.value++
                },
                onDismiss = { addOnUndo.value = null },
            )
        }
    }

    if (ticketsOpen) {
        ModalBottomSheet(onDismissRequest = { ticketsOpen = false }) {
            // With lines already in the cart, activating a ticket goes through the replace dialog
            // first. With an empty cart it activates directly, and the lambda given to
            // activateSavedTicket closes the sheet.
            SavedTicketsSheet(
                tickets = state.savedTickets,
                onActivate = { ticket ->
                    if (state.cart.isNotEmpty()) {
                        replaceWith = ticket
                    } else {
                        viewModel.activateSavedTicket(ticket.id) { ticketsOpen = false }
                    }
                },
                onCancelTicket = { ticket -> cancelTicket = ticket },
                onClose = { ticketsOpen = false },
            )
        }
    }

    // Confirming clears replaceWith before activation starts. The tickets sheet stays open until
    // the activation lambda closes it.
    replaceWith?.let { ticket ->
        AlertDialog(
            onDismissRequest = { replaceWith = null },
            title = { Text(savedTicketTitle(ticket.name)) },
            text = ComposableSingletons.replaceCurrentTicketText,
            confirmButton = {
                TextButton(
                    onClick = {
                        replaceWith = null
                        viewModel.activateSavedTicket(ticket.id) { ticketsOpen = false }
                    },
                    modifier = Modifier.automationId("btnReplaceTicketYes"),
                    content = ComposableSingletons.replaceTicketYes,
                )
            },
            dismissButton = { TextButton(onClick = { replaceWith = null }, content = ComposableSingletons.replaceTicketNo) },
        )
    }

    // The ticket is cancelled only from the confirm button, after the dialog state has been
    // cleared.
    cancelTicket?.let { ticket ->
        AlertDialog(
            onDismissRequest = { cancelTicket = null },
            title = ComposableSingletons.cancelTicketTitle,
            text = { Text(savedTicketTitle(ticket.name)) },
            confirmButton = {
                TextButton(
                    onClick = { cancelTicket = null; viewModel.cancelSavedTicket(ticket.id) },
                    modifier = Modifier.automationId("btnCancelTicketYes"),
                    content = ComposableSingletons.cancelTicketYes,
                )
            },
            dismissButton = { TextButton(onClick = { cancelTicket = null }, content = ComposableSingletons.cancelTicketNo) },
        )
    }

    // onCloseTill is called only from this dialog's confirm button, after the flag has been reset.
    if (confirmCloseTill) {
        AlertDialog(
            onDismissRequest = { confirmCloseTill = false },
            title = ComposableSingletons.closeTillTitle,
            text = ComposableSingletons.closeTillConfirmText,
            confirmButton = {
                TextButton(
                    onClick = { confirmCloseTill = false; onCloseTill() },
                    modifier = Modifier.automationId("btnCloseTillYes"),
                    content = ComposableSingletons.closeTillYes,
                )
            },
            dismissButton = { TextButton(onClick = { confirmCloseTill = false }, content = ComposableSingletons.closeTillNo) },
        )
    }

    // Text that does not parse as a BigDecimal, such as an empty field or "1,5", adds nothing, but
    // confirming still closes the dialog.
    openAmountProduct.value?.let { product ->
        AlertDialog(
            onDismissRequest = { openAmountProduct.value = null },
            title = { Text(product.name) },
            text = {
                OutlinedTextField(
                    value = openAmountText.value,
                    onValueChange = { openAmountText.value = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.pos_enter_amount)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.automationId("openAmountField"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        openAmountText.value.toBigDecimalOrNull()?.let { viewModel.addOpenAmount(product, it) }
                        openAmountProduct.value = null
                    },
                    modifier = Modifier.automationId("btnOpenAmountAdd"),
                    content = ComposableSingletons.addButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { openAmountProduct.value = null }, content = ComposableSingletons.cancelButtonText) },
        )
    }

    // The portion choice for a tapped dish: each preset adds one portioned plate line.
    portionProduct.value?.let { product ->
        PortionPicker(product, portionProduct) { preset -> viewModel.addPortionedLine(product, preset) }
    }

    // An unknown scan offers to create the product with that barcode.
    state.pendingQuickAddBarcode?.let { code ->
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            // Both choices consume the quick-add request first. onCreate then hands the scanned
            // code to onUnknownBarcode.
            UnknownScanPrompt(
                code = code,
                onCreate = {
                    viewModel.consumeQuickAdd()
                    onUnknownBarcode(code)
                },
                onDismiss = viewModel::consumeQuickAdd,
            )
        }
    }

    // Dismissing the dialog and pressing its button both clear the failure on the view model,
    // which hides this dialog.
    kitchenFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = viewModel::clearKitchenPrintFailure,
            icon = ComposableSingletons.closeErrorIcon,
            title = { Text(failure.station) },
            text = { Text(failure.reason) },
            confirmButton = {
                TextButton(onClick = viewModel::clearKitchenPrintFailure, content = ComposableSingletons.closeButtonText)
            },
            dismissButton = ComposableSingletons.emptyContent,
        )
    }
}

/** The portions of [product] ([portionPresetsFor]) as buttons; a choice closes the picker. */
@Composable
private fun PortionPicker(
    product: Product,
    portionProduct: MutableState<Product?>,
    onChoose: (com.garnevel.core.model.PortionPreset) -> Unit,
) {
    // Sorted by sortOrder and remembered per product, so the list is only rebuilt when a different
    // dish is shown.
    val presets = remember(product) { portionPresetsFor(product).sortedBy { it.sortOrder } }
    // The confirm slot is empty, so the only ways out are a preset button, cancel or dismissal,
    // and each of them clears portionProduct.
    AlertDialog(
        onDismissRequest = { portionProduct.value = null },
        title = { Text(product.name + " · " + stringResource(R.string.pos_choose_portion)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button clears portionProduct before calling onChoose. A multiplier of 1.50
                // is labelled ×1.5. The automation id uses the label, so presets sharing a label
                // share an id.
                presets.forEach { preset ->
                    OutlinedButton(
                        onClick = {
                            portionProduct.value = null
                            onChoose(preset)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).automationId("portion-" + preset.label),
                    ) { Text(preset.label + " ×" + preset.multiplier.stripTrailingZeros().toPlainString()) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { portionProduct.value = null }, content = ComposableSingletons.cancelButtonText) },
    )
}

/** The parked tickets: tap one to bring it back into the sale; its menu cancels it. */
@Composable
private fun SavedTicketsSheet(
    tickets: List<SavedTicket>,
    onActivate: (SavedTicket) -> Unit,
    onCancelTicket: (SavedTicket) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ProvideTextStyle(MaterialTheme.typography.titleLarge) {
                    ComposableSingletons.savedTicketsTitle()
                }
            }
            TextButton(onClick = onClose, content = ComposableSingletons.closeButtonText)
        }
        // With no tickets, forEach below adds no rows, so only this message shows under the
        // header.
        if (tickets.isEmpty()) {
            Text(
                stringResource(R.string.pos_no_saved_tickets),
                modifier = Modifier.padding(vertical = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Each ticket gets its own menu flag, remembered by ticket id. Because forEach composes by
        // position, a different ticket landing in the same slot gets a fresh, closed flag.
        tickets.forEach { ticket ->
            val menuOpen = remember(ticket.id) { mutableStateOf(false) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(onClick = SavedTicketsSheetActivate(onActivate, ticket))
                    .automationId("savedTicket-" + ticket.id),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(savedTicketTitle(ticket.name), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.pos_items) + ": " + ticket.itemCount,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                MoneyText(ticket.total, style = MaterialTheme.typography.titleMedium)
                Box {
                    IconButton(
                        onClick = SavedTicketsSheetOpenMenu(menuOpen),
                        modifier = Modifier.automationId("btnTicketMore-" + ticket.id),
                        content = ComposableSingletons.ticketMoreIcon,
                    )
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = SavedTicketsSheetCloseMenu(menuOpen),
                    ) {
                        // Invoked inside the DropdownMenu scope with this ticket, its menu flag
                        // and the cancel callback.
                        SavedTicketsSheetCancelItem(ticket, menuOpen, onCancelTicket)(this)
                    }
                }
            }
        }
    }
}

/** The cart line itself: name and portion, its choices, the quantity button that opens the editor, the total. */
@Composable
internal fun CartSheetRowLine(line: CartLine, onCount: (CartLine) -> Unit) {
    // Tapping the row and tapping its quantity button both call onCount with this line. Variance
    // codes L and X show as "L, X", and no codes give an empty note.
    LiteCartLineRow(
        name = line.name,
        quantity = line.quantity,
        total = line.lineTotal,
        onCountClick = { onCount(line) },
        modifier = Modifier.clickable { onCount(line) }.automationId("cartLine-${line.lineId}"),
        varianceNote = line.varianceCodes.joinToString(", "),
        modifyButtonModifier = Modifier.automationId("btnCartQty-${line.lineId}"),
        quantityModifier = Modifier.automationId("cartQty-${line.lineId}"),
    )
}

/** A priced add-on of [line], shown under it: its name and quantity, then its amount. */
@Composable
internal fun CartSheetAddOnRow(line: CartLine, index: Int, addOn: AddOnItem) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, end = 16.dp, top = 4.dp, bottom = 4.dp)
            .automationId("cartAddOn-${line.lineId}-$index"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description shows as empty text. A quantity of 2.0 shows as × 2.
        Text(
            "+ " + addOn.description.orEmpty() + " × " + addOn.quantity.stripTrailingZeros().toPlainString(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The amount is quantity times unitPrice with BigDecimal scales added. For example, 2 ×
        // 1.50 gives 3.00.
        MoneyText(addOn.quantity * addOn.unitPrice, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Swipe-removal of a whole line: records the line (with its position) for undo, clears any
 * add-on undo, then removes the line through [onRemoveLine].
 */
internal class CartSheetRemoveLine(
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val line: CartLine,
    private val addOnUndo: MutableState<CartUndoEntry<AddOnItem>?>,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
) : () -> Unit {
    override fun invoke() {
        // Works on state.cart as captured when this object was built. Only the undo entry from the
        // result is used.
        val (_, entry) = CartSwipeHelpers.removeWithUndo(
            state.cart,
            isTarget = { it.lineId == line.lineId },
            labelOf = { it.name },
        )
        // With the add-on undo cleared here, and the line undo cleared by the add-on removal, at
        // most one of the two undo holders has an entry after either swipe.
        addOnUndo.value = null
        undoEntry.value = entry
        onRemoveLine(line)
    }
}

/**
 * Swipe-removal of one add-on of a line: records the add-on at its [index] for undo, clears
 * any line undo, then removes it through [onRemoveAddOn].
 */
internal class CartSheetRemoveAddOn(
    private val line: CartLine,
    private val index: Int,
    private val addOn: AddOnItem,
    private val onRemoveAddOn: (CartLine, Int) -> Unit,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
    private val addOnUndo: MutableState<CartUndoEntry<AddOnItem>?>,
) : () -> Unit {
    override fun invoke() {
        undoEntry.value = null
        // The index is the add-on's position at swipe time, and it is what restoreAddOn receives
        // back. A fresh nanoTime token means two entries for the same add-on at the same index
        // still differ. The label falls back to the line name when the description is null.
        addOnUndo.value = CartUndoEntry(
            removed = listOf(index to addOn),
            label = addOn.description ?: line.name,
            token = System.nanoTime(),
        )
        // Called last, after both undo holders are set, so the callback's own write to
        // addOnUndoLine completes the undo data.
        onRemoveAddOn(line, index)
    }
}
