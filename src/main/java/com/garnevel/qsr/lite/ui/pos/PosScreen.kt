/*
 * Drives the counter sale screen from PosViewModel's state flow while keeping purely visual state
 * local: which sheet, menu or dialog is open, the open-amount draft and the swipe undo entries.
 * Requests the view model stages in state (options to pick, an open amount to enter, the cart
 * sheet, an unknown barcode) are picked up by effects or dialogs. Each is then cleared through its
 * matching consume call, so it is acted on once. Grid cells and cart rows are built by small
 * holder classes that receive the view model and the shared state objects. The undo bars restore
 * through the view model, and PosProductActionsContent remembers one tile per product.
 */
package com.garnevel.qsr.lite.ui.pos

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.garnevel.core.liteui.LiteCartSheet
import com.garnevel.core.liteui.LiteCategoryChips
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LiteCounterHeader
import com.garnevel.core.liteui.LiteServiceMode
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.cash.CashMovementDialog
import com.garnevel.core.posui.cash.CashMovementListDialog
import com.garnevel.core.posui.cash.CashReq
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.core.posui.counter.UnknownScanPrompt
import com.garnevel.core.posui.manager.ManagerAuthDialog
import com.garnevel.qsr.lite.R
import java.util.UUID
import com.garnevel.core.posui.R as PosUiR

/** The hold-order (put in the queue) glyph. */
internal val PosPauseIcon: ImageVector get() = Icons.Filled.Pause

/**
 * The counter's sale screen: the header (cashier, till, the order queue, settings and the till
 * menu with cash in / cash out), the host's [counterSync] strip, the search / barcode field,
 * category chips, the product grid, the eat-in / takeaway switch and the charge bar. The order in
 * hand gets a queue number when it is held (put in the queue, with or without its order chit) or
 * charged. The cart opens in a bottom sheet where a line (or one of its add-ons) is swiped away
 * with an undo. While the screen shows, hardware scans go to [PosViewModel.onHardwareScan].
 */
@Composable
fun PosScreen(
    viewModel: PosViewModel,
    onCheckout: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseTill: () -> Unit,
    onOpenReceipts: () -> Unit,
    onModifyItem: (UUID) -> Unit,
    onAddItem: (UUID) -> Unit,
    onEditChoices: (UUID) -> Unit,
    onLockTill: () -> Unit,
    onRequestBarcodeEntry: (String) -> Unit,
    counterSync: @Composable () -> Unit,
) {
    // The State object is kept alongside its current value, so the grid cells receive the holder
    // itself rather than this one snapshot.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    // Read from the composition local and passed to every product cell as is, including when it is
    // null.
    val priceGate: LitePriceGate? = LocalLitePriceGate.current
    // A non-null value opens the kitchen print failure dialog at the end of this function.
    val kitchenFailure by viewModel.kitchenPrintFailure.collectAsStateWithLifecycle()

    // Flags for the cart sheet, the till menu, the close-till confirmation and the cash movement
    // list. They live only in this composition and start false each time the screen is entered.
    var cartOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    var confirmCloseTill by remember { mutableStateOf(false) }
    var cashList by remember { mutableStateOf(false) }
    // The cash movement being recorded, and whether a supervisor has yet to approve a cash out.
    var cashType by remember { mutableStateOf<CashMovementType?>(null) }
    var cashOutAuth by remember { mutableStateOf(false) }
    // The count shown in the queue button label; it starts at zero until the effect below fills
    // it.
    var savedQueue by remember { mutableStateOf(0) }
    // Kept as MutableState objects rather than delegated properties because the grid cells receive
    // and may set them. A non-null product opens the open-amount dialog.
    val openAmountProduct = remember { mutableStateOf<Product?>(null) }
    val openAmountText = remember { mutableStateOf("") }
    // Undo for the last swiped-away line or add-on; a new swipe replaces the previous one.
    val undoEntry = remember { mutableStateOf<CartUndoEntry<CartLine>?>(null) }
    val addOnUndo = remember { mutableStateOf<Pair<CartLine, CartUndoEntry<AddOnItem>>?>(null) }
    // Bumped on undo so rows that were swiped away come back unswiped.
    val swipeRevision = remember { mutableStateOf(0) }

    // Runs once per entry into composition, refreshing the till details and the next queue number
    // before any sale.
    LaunchedEffect(Unit) {
        viewModel.refreshTill()
        viewModel.refreshNextNumber()
    }
    // The queue badge follows every save or charge, which both clear or renumber the order.
    LaunchedEffect(state.activeQueue, state.cart.isEmpty()) { savedQueue = viewModel.savedQueueCount() }

    // Hardware scans reach this screen only while it is shown.
    DisposableEffect(viewModel) {
        // Keyed on viewModel, so a new view model stops the old scanner and starts its own; the
        // stop step is held by StopScannerOnDispose.
        viewModel.startHardwareScanner()
        StopScannerOnDispose(viewModel)
    }
    // A separate effect, so the active flag is turned off on dispose through
    // DeactivateScannerOnDispose, apart from stopping the scanner.
    DisposableEffect(viewModel) {
        viewModel.setHardwareScanActive(true)
        DeactivateScannerOnDispose(viewModel)
    }

    // One short beep for each product added.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull() }
    // Releases the tone generator when it leaves composition or changes. tone is null when
    // construction threw, since runCatching turns the exception into null, and then no beep plays;
    // volume 60 is on the 0 to 100 scale.
    DisposableEffect(tone) { ReleaseToneOnDispose(tone) }
    // Keyed on addedTick, so it runs once on entry and again on each change. The beep plays only
    // when consumeAddedFeedback returns a value, and lasts 80 ms.
    LaunchedEffect(state.addedTick) {
        if (viewModel.consumeAddedFeedback() != null) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
    }

    // Requests staged by a scan or a search are handed on once.
    LaunchedEffect(state.pendingOptionsProductId) {
        // A null id ends the effect early, which is also what happens once the consume call has
        // cleared it.
        val id = state.pendingOptionsProductId ?: return@LaunchedEffect
        // Consumed before navigating, so when the screen comes back into composition the same id
        // is not handed to onAddItem a second time.
        viewModel.consumePendingOptions()
        onAddItem(id)
    }
    LaunchedEffect(state.pendingOpenAmountProductId) {
        val id = state.pendingOpenAmountProductId ?: return@LaunchedEffect
        // If no loaded product has that id, the lookup gives null, no dialog opens and the request
        // is still consumed. The text is cleared so an earlier amount does not carry over.
        openAmountProduct.value = state.allProducts.firstOrNull { it.productId == id }
        openAmountText.value = ""
        viewModel.consumePendingOpenAmount()
    }
    LaunchedEffect(state.cartSheetRequested) {
        // Only a true request opens the sheet. Consuming it lets a later request change the key
        // again and reopen the sheet.
        if (state.cartSheetRequested) {
            cartOpen = true
            viewModel.consumeCartSheetRequest()
        }
    }

    Column(Modifier.fillMaxSize()) {
        LiteCounterHeader {
            Column(Modifier.weight(1f)) {
                Text(state.cashier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The till line is left out when no till number is known.
                if (state.tillNo.isNotBlank()) {
                    Text(
                        stringResource(R.string.pos_till_number, state.tillNo),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The number the order in hand carries, or the one it will get.
            state.queueNumber?.let { number ->
                Text(
                    number,
                    modifier = Modifier.padding(horizontal = 8.dp).automationId("posQueueNumber"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            TextButton(onClick = onOpenQueue, modifier = Modifier.automationId("btnQueue")) {
                // The label joins the queue title and the count, so a title T with three saved
                // orders reads T (3).
                Text(stringResource(R.string.queue_title) + " (" + savedQueue + ")")
            }
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.automationId("btnPosSettings"),
                content = ComposableSingletonsPosScreenKt.settingsIcon,
            )
            Box {
                TextButton(onClick = { moreOpen = true }, modifier = Modifier.automationId("btnPosMore")) {
                    Text(stringResource(R.string.pos_more))
                }
                // Each entry closes the menu before acting, so the menu is never left open behind
                // a dialog or a new screen.
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pos_receipts)) },
                        onClick = { moreOpen = false; onOpenReceipts() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(PosUiR.string.cash_type_cash_in)) },
                        onClick = { moreOpen = false; cashType = CashMovementType.CashIn },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(PosUiR.string.cash_type_cash_out)) },
                        onClick = {
                            moreOpen = false
                            // A supervisor approves a cash out first when the setting asks for it.
                            if (viewModel.cashOutAuthConfig != null) cashOutAuth = true
                            else cashType = CashMovementType.CashOut
                        },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletonsPosScreenKt.cashListText,
                        onClick = { moreOpen = false; cashList = true },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pos_lock_till)) },
                        onClick = { moreOpen = false; onLockTill() },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletonsPosScreenKt.closeTillText,
                        onClick = { moreOpen = false; confirmCloseTill = true },
                    )
                }
            }
        }
        // The host's sync strip goes between the header and the search field; this screen only
        // places it.
        counterSync()
        // Both the Search and the Done IME actions submit the typed text. The change handler is
        // remembered per view model, so the field gets a stable callback.
        OutlinedTextField(
            value = state.barcode,
            onValueChange = remember(viewModel) { BarcodeChangeReference(viewModel) },
            singleLine = true,
            placeholder = ComposableSingletonsPosScreenKt.searchPlaceholder,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.submitBarcode() }, onDone = { viewModel.submitBarcode() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("posSearch"),
        )
        // Categories are plain labels shown as they are. Each chip's automation id is posCategory-
        // followed by its label.
        LiteCategoryChips(
            items = state.categories,
            selected = state.selectedCategory,
            label = { it },
            onSelect = viewModel::selectCategory,
            automationIdOf = { "posCategory-$it" },
        )
        // The notice and queue error lines take space only when set, so the grid gets that height
        // back when they clear.
        if (state.notice.isNotEmpty()) {
            Text(
                state.notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("posNotice"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (state.queueError) {
            Text(
                stringResource(R.string.queue_error),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("posQueueError"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // visibleProducts is read as a list of Any? and cast to List<Product> below without a
        // check. Every element has to be a Product, or the key lambda and the cells throw when
        // they reach it.
        val visible: List<Any?> = state.visibleProducts
        // Adaptive fits as many columns of at least 110 dp as the width allows. On a 360 dp
        // screen, 336 dp remain after the 12 dp padding on each side, and (336 + 8) / (110 + 8)
        // gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 110.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().automationId("posGrid"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Forwards only the product id, so the receiving screen has to find the product by
            // that id.
            val onOpenOptions: (Product) -> Unit = { product -> onAddItem(product.productId) }
            @Suppress("UNCHECKED_CAST")
            val products = visible as List<Product>
            // Keys are product ids as strings, and lazy grid keys must be unique, so
            // visibleProducts must not list a product twice. Every cell spans one column.
            items(
                count = visible.size,
                key = ItemKeyAt({ (it as Product).productId.toString() }, visible),
                span = GridSpanAt({ _, _ -> GridItemSpan(1) }, visible),
                contentType = ItemContentTypeAt(ItemsKeyNull, visible),
            ) { index ->
                PosScreenGridItem(products, priceGate, onOpenOptions, viewModel, stateHolder, openAmountProduct, openAmountText)(this, index)
            }
        }
        Box(Modifier.padding(horizontal = 12.dp)) {
            // The eat-in / takeaway switch writes through a handler remembered per view model.
            LiteServiceMode(takeaway = state.takeaway, onChange = remember(viewModel) { TakeawayReference(viewModel) })
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hold the order in the queue, with or without its order chit.
            IconButton(
                onClick = { viewModel.saveOrder(print = false) {} },
                enabled = state.cart.isNotEmpty() && !state.busy,
                modifier = Modifier.automationId("btnQueueSave"),
                content = ComposableSingletonsPosScreenKt.saveIcon,
            )
            // Both hold buttons pass an empty completion lambda. Like the charge bar, they are
            // enabled only while the cart has lines and state.busy is false, so the order cannot
            // be submitted again while busy.
            IconButton(
                onClick = { viewModel.saveOrder(print = true) {} },
                enabled = state.cart.isNotEmpty() && !state.busy,
                modifier = Modifier.automationId("btnQueueSavePrint"),
                content = ComposableSingletonsPosScreenKt.savePrintIcon,
            )
            Box(Modifier.weight(1f)) {
                LiteCheckoutBar(
                    itemCount = state.itemCount,
                    total = state.total,
                    enabled = state.cart.isNotEmpty() && !state.busy,
                    // The order takes its queue number before it is charged.
                    onClick = { viewModel.saveThenCheckout(onCheckout) },
                    actionLabel = stringResource(R.string.pos_checkout),
                    onOpenTicket = { cartOpen = true },
                )
            }
        }
    }

    // Drawn after the column, so the spinner sits on top of it while busy.
    if (state.busy) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ComposableSingletonsPosScreenKt.progressIndicator()
        }
    }

    // Resets the flag when the cart empties, for example after the last line is swiped away.
    // Otherwise the sheet would pop open again as soon as the next product is added.
    LaunchedEffect(cartOpen, state.cart.isEmpty()) {
        if (cartOpen && state.cart.isEmpty()) cartOpen = false
    }

    // The cart check here hides the sheet in the same frame the cart empties, before the effect
    // above clears the flag.
    if (cartOpen && state.cart.isNotEmpty()) {
        // skipPartiallyExpanded opens the sheet fully at once instead of at half height.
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
                    // Clearing the cart also closes the sheet.
                    TextButton(
                        onClick = { viewModel.clearCart(); cartOpen = false },
                        modifier = Modifier.automationId("btnClearCart"),
                        content = ComposableSingletonsPosScreenKt.deleteText,
                    )
                    IconButton(onClick = { cartOpen = false }, content = ComposableSingletonsPosScreenKt.closeIcon)
                }
                val lines = state.cart
                // Remembered per view model, so the cart rows get stable callbacks across
                // recompositions.
                val onRemoveLine: (CartLine) -> Unit = remember(viewModel) { { line -> viewModel.removeLine(line.lineId) } }
                // The add-on is sent by position. indexOf returns the first add-on equal to the
                // given one, so when a line holds two equal add-ons the first one's index is sent.
                val onRemoveAddOn: (CartLine, AddOnItem) -> Unit = remember(viewModel) {
                    { line, addOn -> viewModel.removeAddOn(line.lineId, line.addOnItems.indexOf(addOn)) }
                }
                // A plain line opens the quantity / discount editor; a configured one reopens its
                // choices with the line's quantity and discount as the draft.
                val onCount: (CartLine) -> Unit = { line ->
                    cartOpen = false
                    if (line.isPlain) {
                        onModifyItem(line.lineId)
                    } else {
                        // The draft is set in the view model before navigating, so the choices
                        // screen opens with the line's quantity and discount already in place.
                        viewModel.beginChoiceEdit(line.lineId, line.quantity, line.discount, line.discountPercent)
                        onEditChoices(line.lineId)
                    }
                }
                // weight with fill = false lets the list take only the height its lines need, up
                // to the space left. This keeps the total row visible below it.
                LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false).automationId("cartLines")) {
                    // Rows are keyed by line id, so a removed line's swipe state does not pass to
                    // the line that moves into its place.
                    items(count = lines.size, key = { i -> lines[i].lineId.toString() }) { index ->
                        CartLineItemContent(lines, state, onRemoveLine, swipeRevision, addOnUndo, undoEntry, onCount, onRemoveAddOn)(this, index)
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
            // Restores the recorded lines through the view model before clearing the entry, so the
            // bar goes away once the lines are back.
            CartUndoSnackbar(
                entry = undoEntry.value,
                onUndo = {
                    undoEntry.value?.let(viewModel::restoreLines)
                    undoEntry.value = null
                    swipeRevision.value++
                },
                onDismiss = { undoEntry.value = null },
            )
            // The add-on bar restores into the line recorded with the entry, identified by its
            // line id.
            CartUndoSnackbar(
                entry = addOnUndo.value?.second,
                onUndo = {
                    addOnUndo.value?.let { (line, entry) -> viewModel.restoreAddOn(line.lineId, entry) }
                    addOnUndo.value = null
                    swipeRevision.value++
                },
                onDismiss = { addOnUndo.value = null },
            )
        }
    }

    // Closing the till needs a second tap on the confirm button. Dismissing or choosing no only
    // clears the flag.
    if (confirmCloseTill) {
        AlertDialog(
            onDismissRequest = { confirmCloseTill = false },
            title = ComposableSingletonsPosScreenKt.closeTillText,
            text = ComposableSingletonsPosScreenKt.closeTillConfirmText,
            confirmButton = {
                TextButton(
                    onClick = { confirmCloseTill = false; onCloseTill() },
                    modifier = Modifier.automationId("btnCloseTillYes"),
                    content = ComposableSingletonsPosScreenKt.closeTillYes,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmCloseTill = false }, content = ComposableSingletonsPosScreenKt.noText)
            },
        )
    }

    // The amount is parsed with toBigDecimalOrNull. Text 12.50 adds 12.50, while empty text, 12,50
    // or letters give null and nothing is added; the dialog closes either way.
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
                    content = ComposableSingletonsPosScreenKt.createText,
                )
            },
            dismissButton = {
                TextButton(onClick = { openAmountProduct.value = null }, content = ComposableSingletonsPosScreenKt.noText)
            },
        )
    }

    // The config is read again here. If it has become null since the tap, the effect skips
    // approval and opens the cash out dialog, changing state from an effect rather than during
    // composition.
    if (cashOutAuth) {
        val config = viewModel.cashOutAuthConfig
        if (config == null) {
            LaunchedEffect(Unit) { cashOutAuth = false; cashType = CashMovementType.CashOut }
        } else {
            // The approval's three values are not used: approving only swaps the auth dialog for
            // the cash out dialog, and dismissing drops the cash out.
            ManagerAuthDialog(
                title = stringResource(PosUiR.string.cash_type_cash_out),
                config = config,
                onResolveCashier = viewModel::resolveCurrentCashier,
                onResolveSupervisor = viewModel::resolveSupervisor,
                limiter = viewModel.cashOutAuthLimiter,
                onApprove = { _, _, _ ->
                    cashOutAuth = false
                    cashType = CashMovementType.CashOut
                },
                onDismiss = { cashOutAuth = false },
                demoRoster = viewModel.demoAuthRoster(),
            )
        }
    }

    // One dialog serves both directions; the title follows the type, and no reason is required.
    cashType?.let { type ->
        val title = stringResource(
            if (type == CashMovementType.CashIn) PosUiR.string.cash_type_cash_in else PosUiR.string.cash_type_cash_out,
        )
        CashMovementDialog(
            req = CashReq(type, title, requireReason = false),
            onConfirm = { capture ->
                viewModel.recordCashMovement(type, capture)
                cashType = null
            },
            onDismiss = { cashType = null },
        )
    }

    // The list dialog loads its own rows through tillCashMovements.
    if (cashList) {
        CashMovementListDialog(load = viewModel::tillCashMovements, onDismiss = { cashList = false })
    }

    // An unknown scan offers to create the product with that barcode.
    state.pendingQuickAddBarcode?.let { code ->
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            // The prompt is consumed before the code is handed on, so it is gone when the screen
            // returns. Dismissing only consumes it.
            UnknownScanPrompt(
                code = code,
                onCreate = {
                    viewModel.consumeQuickAdd()
                    onRequestBarcodeEntry(code)
                },
                onDismiss = viewModel::consumeQuickAdd,
            )
        }
    }

    // Shows the failing station and the reason joined by a space. Dismissing and the button both
    // clear the failure in the view model, which hides the dialog.
    kitchenFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = viewModel::clearKitchenPrintFailure,
            icon = ComposableSingletonsPosScreenKt.closeIcon,
            title = { Text(stringResource(R.string.queue_print_failed)) },
            text = { Text(failure.station + " " + failure.reason) },
            confirmButton = {
                TextButton(onClick = viewModel::clearKitchenPrintFailure, content = ComposableSingletonsQueueScreenKt.dismissText)
            },
            dismissButton = ComposableSingletonsPosScreenKt.emptyContent,
        )
    }
}

/** One product cell of the grid: its tile, with the tap routed through [ProductTapHandler]. */
@Composable
internal fun PosProductActionsContent(
    p: Product,
    priceGate: LitePriceGate?,
    onOpenOptions: (Product) -> Unit,
    vm: PosViewModel,
    state: State<PosUiState>,
    openAmountProduct: MutableState<Product?>,
    openAmountText: MutableState<String>,
) {
    // The tile is rebuilt only when the product, gate, handler, view model or state holder
    // changes; the two open-amount states are not keys. The inner lambda binds this product to
    // onOpenOptions.
    val tile = remember(p, priceGate, onOpenOptions, vm, state) {
        ProductTileContent(p, priceGate, { onOpenOptions(p) }, vm, state, openAmountProduct, openAmountText)
    }
    // The remembered tile is invoked as a composable each time this cell recomposes.
    tile()
}
