/*
 * Composes the ordering screen for an open table or takeaway from one PosViewModel: every shown
 * value comes from the collected state, and every tap goes back as a view-model call or one of the
 * navigation callbacks. Remembered local state covers only what is on screen: the cart sheet, the
 * till menu, the close-till confirm, the open-amount dialog and the two undo slots. Effects pass
 * one-shot requests from the view model on: each pending options or open-amount id is consumed
 * once, each added tick may beep, and hardware scanning is started and switched on while the
 * screen is composed.
 */
package com.garnevel.fullservice.lite.ui.pos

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.core.posui.counter.UnknownScanPrompt
import com.garnevel.fullservice.lite.R
import com.garnevel.fullservice.lite.ui.OrderBackHandler
import java.util.UUID

/**
 * The ordering screen of the open table or takeaway: the header (table or takeaway, cashier,
 * till, settings and the till menu), the host's [counterSync] strip, the search / barcode field,
 * category chips, the product grid, Save order and the checkout bar. The cart opens in a bottom
 * sheet where a line (or one of its add-ons) is swiped away with an undo. Save order — and system
 * Back — park the order on its table and call [onParked]. While the screen shows, hardware scans
 * go to [PosViewModel.onHardwareScan].
 */
@Composable
fun PosScreen(
    vm: PosViewModel,
    onCheckout: () -> Unit,
    onParked: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseTill: () -> Unit,
    onLockTill: () -> Unit,
    onModifyItem: (UUID) -> Unit,
    onProductOptions: (UUID) -> Unit,
    onEditChoices: (UUID) -> Unit,
    onUnknownBarcode: (String) -> Unit,
    counterSync: @Composable () -> Unit = {},
) {
    // The State object is kept as well as the delegated value and is handed to every tile's
    // remembered content, which therefore holds the live State rather than a value captured when
    // the tile was built.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Null when nothing provides a price gate through the composition local; the value goes to
    // every tile and is one of the keys its content is rebuilt on.
    val priceGate: LitePriceGate? = LocalLitePriceGate.current
    val kitchenFailure by vm.kitchenPrintFailure.collectAsStateWithLifecycle()

    var cartOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    var confirmCloseTill by remember { mutableStateOf(false) }
    // Product whose open-amount dialog is showing (null hides it) and, below, its typed text; both
    // are plain MutableStates so tile content and the effects can set them.
    val openAmountProduct = remember { mutableStateOf<Product?>(null) }
    val openAmountText = remember { mutableStateOf("") }
    // Undo for the last swiped-away line or add-on; a new swipe replaces the previous one.
    val undoEntry = remember { mutableStateOf<CartUndoEntry<CartLine>?>(null) }
    // A separate slot for a swiped add-on, holding its line id with the entry so the undo can put
    // it back on the line it came from.
    val addOnUndo = remember { mutableStateOf<AddOnUndoEntry?>(null) }
    // Bumped on undo so rows that were swiped away come back unswiped.
    val swipeRevision = remember { mutableStateOf(0) }

    // A table or a takeaway label means there is an order to park; with neither, the title falls
    // back to the current-sale text and Save order is hidden.
    val ordering = state.activeTable != null || state.takeawayLabel != null
    // Back on the ordering screen parks the order, as Save order does.
    OrderBackHandler(enabled = ordering && !state.parking) { vm.parkActiveTable(onParked) }

    // Unit key: the till is refreshed once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshTill() }

    // Hardware scans reach this screen only while it is shown.
    DisposableEffect(vm) {
        vm.startHardwareScanner()
        // The returned result is disposed when vm changes or the screen leaves composition.
        HardwareScannerDisposer(vm)
    }
    DisposableEffect(vm) {
        // A second effect on the same key, so switching scan activity on has its own disposal,
        // separate from starting the scanner.
        vm.setHardwareScanActive(true)
        HardwareScanActiveDisposer(vm)
    }

    // One short beep for each product added.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull() }
    // tone is null when the ToneGenerator constructor throws, because runCatching turns the
    // failure into null; every use therefore goes through ?. and this effect ties its cleanup to
    // leaving composition.
    DisposableEffect(tone) { ToneGeneratorDisposer(tone) }
    // Keyed on addedTick, so it reruns whenever the tick changes and once on entry; the 80 ms beep
    // sounds only when consumeAddedFeedback returns non-null.
    LaunchedEffect(state.addedTick) {
        if (vm.consumeAddedFeedback() != null) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
    }

    // Requests staged by a scan or a search are handed on once.
    LaunchedEffect(state.pendingOptionsProductId) {
        // A null id, as on entry or after consumption, ends the effect without navigating; the id
        // is consumed before onProductOptions runs.
        val id = state.pendingOptionsProductId ?: return@LaunchedEffect
        vm.consumePendingOptions()
        onProductOptions(id)
    }
    LaunchedEffect(state.pendingOpenAmountProductId) {
        val id = state.pendingOpenAmountProductId ?: return@LaunchedEffect
        // firstOrNull: an id not found in allProducts leaves the dialog hidden while the request
        // is still consumed; the text is reset so each dialog starts empty.
        openAmountProduct.value = state.allProducts.firstOrNull { it.productId == id }
        openAmountText.value = ""
        vm.consumePendingOpenAmount()
    }

    Column(Modifier.fillMaxSize()) {
        LiteCounterHeader {
            Column(Modifier.weight(1f)) {
                // Title order: table text when a table is active, else the takeaway label, else
                // the current-sale text.
                val title = state.activeTable?.let { stringResource(R.string.receipts_table, it) }
                    ?: state.takeawayLabel
                    ?: stringResource(R.string.pos_current_sale)
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.automationId("posOrderTitle"),
                )
                // The " · " separator and till text are appended only when tillNo is not blank;
                // otherwise the line is the cashier alone.
                Text(
                    state.cashier + if (state.tillNo.isNotBlank()) " · " + stringResource(R.string.pos_till_number, state.tillNo) else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.automationId("btnPosSettings"),
                content = ComposableSingletons.settingsIcon,
            )
            Box {
                TextButton(onClick = { moreOpen = true }, modifier = Modifier.automationId("btnPosMore")) {
                    Text(stringResource(R.string.pos_more))
                }
                // Each item closes the menu first; Close till only raises the confirm dialog, and
                // onCloseTill runs from its Yes button.
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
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
        // Host-supplied slot, empty by default.
        counterSync()
        OutlinedTextField(
            value = state.barcode,
            onValueChange = remember(vm) { BarcodeChangeFunction(vm) },
            singleLine = true,
            placeholder = ComposableSingletons.searchPlaceholder,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.submitBarcode() }, onDone = { vm.submitBarcode() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("posSearch"),
        )
        // label = { it } shows each category value as it is, and each chip's automation id embeds
        // the same value.
        LiteCategoryChips(
            items = state.categories,
            selected = state.selectedCategory,
            label = { it },
            onSelect = vm::selectCategory,
            automationIdOf = { "posCategory-$it" },
        )
        // The notice line is omitted entirely while the notice is empty.
        if (state.notice.isNotEmpty()) {
            Text(
                state.notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("posNotice"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Typed as List<Any?> for the lookups below; the key and content casts require every
        // element to be a Product.
        val visible: List<Any?> = state.visibleProducts
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 110.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().automationId("posGrid"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key lambda maps each item to its product id string, every product takes one
            // cell, and Adaptive makes as many columns as fit at 110dp minimum.
            items(
                count = visible.size,
                key = ItemKeyLookup({ (it as Product).productId.toString() }, visible),
                span = ItemSpanLookup({ _, _ -> GridItemSpan(1) }, visible),
                contentType = ItemTypeLookup(NullItemKey, visible),
            ) { index ->
                val product = visible[index] as Product
                // Rebuilt only when product, priceGate or vm changes; the callbacks and state
                // objects passed alongside are not keys, so a new onProductOptions is not picked
                // up until one of the keys changes.
                val tile = remember(product, priceGate, vm) {
                    ProductTileContent(product, priceGate, onProductOptions, vm, stateHolder, openAmountProduct, openAmountText)
                }
                tile()
            }
        }
        // Shown above Save order whenever the view model reports that parking failed.
        if (state.parkingFailed) {
            Text(
                stringResource(R.string.pos_park_failed),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("posParkFailed"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (ordering) {
            // Disabled while parking, matching the Back handler's enabled flag.
            OutlinedButton(
                onClick = { vm.parkActiveTable(onParked) },
                enabled = !state.parking,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .automationId("btnSaveOrder"),
                content = ComposableSingletons.saveOrderButtonContent,
            )
        }
        // Checkout needs a non-empty cart and no park in progress; tapping the ticket opens the
        // cart sheet.
        LiteCheckoutBar(
            itemCount = state.itemCount,
            total = state.total,
            enabled = state.cart.isNotEmpty() && !state.parking,
            onClick = onCheckout,
            actionLabel = stringResource(R.string.pos_checkout),
            onOpenTicket = { cartOpen = true },
        )
    }

    // Clears the flag once the cart empties, for example after the last line is swiped; left true,
    // the sheet would pop up again on the next added product.
    LaunchedEffect(cartOpen, state.cart.isEmpty()) {
        if (cartOpen && state.cart.isEmpty()) cartOpen = false
    }

    // Both conditions are checked so the sheet disappears at once when the cart empties, before
    // the effect above has cleared the flag.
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
                    TextButton(
                        onClick = { vm.clearCart(); cartOpen = false },
                        modifier = Modifier.automationId("btnClearCart"),
                        content = ComposableSingletons.deleteButtonContent,
                    )
                    TextButton(onClick = { cartOpen = false }, content = ComposableSingletons.closeButtonContent)
                }
                val lines = state.cart
                // Remembered on vm so the lambdas keep their identity across recompositions of the
                // sheet.
                val onRemoveLine: (CartLine) -> Unit = remember(vm) { { line -> vm.removeLine(line.lineId) } }
                val onRemoveAddOn: (CartLine, AddOnItem) -> Unit = remember(vm) {
                    { line, addOn -> vm.removeAddOn(line.lineId, line.addOnItems.indexOf(addOn)) }
                }
                // A plain line opens the quantity / discount editor; a configured one reopens its
                // choices with the line's quantity and discount as the draft.
                val onCount: (CartLine) -> Unit = { line ->
                    cartOpen = false
                    if (line.isPlain()) {
                        onModifyItem(line.lineId)
                    } else {
                        vm.beginChoiceEdit(line.lineId, line.quantity, line.discount, line.discountPercent)
                        onEditChoices(line.lineId)
                    }
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false).automationId("cartLines")) {
                    // Rows are keyed by lineId so a row's swipe state follows its line rather than
                    // its position.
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
            // On undo the entry is read before it is cleared; dismiss drops it with nothing
            // restored.
            CartUndoSnackbar(
                entry = undoEntry.value,
                onUndo = {
                    undoEntry.value?.let(vm::restoreLines)
                    undoEntry.value = null
                    swipeRevision.value++
                },
                onDismiss = { undoEntry.value = null },
            )
            // restoreAddOn receives the saved line id together with the entry, so the add-on
            // returns to its own line.
            CartUndoSnackbar(
                entry = addOnUndo.value?.entry,
                onUndo = {
                    addOnUndo.value?.let { vm.restoreAddOn(it.lineId, it.entry) }
                    addOnUndo.value = null
                    swipeRevision.value++
                },
                onDismiss = { addOnUndo.value = null },
            )
        }
    }

    // Close till runs only from Yes; No or dismissing the dialog just clears the flag.
    if (confirmCloseTill) {
        AlertDialog(
            onDismissRequest = { confirmCloseTill = false },
            title = ComposableSingletons.closeTillTitle,
            text = ComposableSingletons.closeTillConfirmText,
            confirmButton = {
                TextButton(
                    onClick = { confirmCloseTill = false; onCloseTill() },
                    modifier = Modifier.automationId("btnCloseTillYes"),
                    content = ComposableSingletons.yesButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { confirmCloseTill = false }, content = ComposableSingletons.noButtonContent) },
        )
    }

    // Confirm parses the text with toBigDecimalOrNull: "2.50" adds an open amount of 2.50, while
    // blank or unparsable text such as "2,50" adds nothing; either way the dialog closes.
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
                        openAmountText.value.toBigDecimalOrNull()?.let { vm.addOpenAmount(product, it) }
                        openAmountProduct.value = null
                    },
                    modifier = Modifier.automationId("btnOpenAmountAdd"),
                    content = ComposableSingletons.createButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { openAmountProduct.value = null }, content = ComposableSingletons.closeButtonContent) },
        )
    }

    // An unknown scan offers to create the product with that barcode.
    state.pendingQuickAddBarcode?.let { code ->
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            // consumeQuickAdd runs before onUnknownBarcode, so the prompt is cleared whichever way
            // it is closed; the prompt sits at the top, clear of the undo bars at the bottom.
            UnknownScanPrompt(
                code = code,
                onCreate = {
                    vm.consumeQuickAdd()
                    onUnknownBarcode(code)
                },
                onDismiss = vm::consumeQuickAdd,
            )
        }
    }

    // A kitchen chit that could not be printed is reported until acknowledged.
    kitchenFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = vm::clearKitchenPrintFailure,
            title = { Text(failure.station) },
            text = { Text(failure.reason) },
            confirmButton = {
                TextButton(onClick = vm::clearKitchenPrintFailure, content = ComposableSingletons.closeButtonContent)
            },
            dismissButton = ComposableSingletons.emptyContent,
        )
    }
}
