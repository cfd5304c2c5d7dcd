/*
 * Renders the selling counter: a search field, a customer row, kind filter chips, a grid of
 * sellable items grouped by kind, and a checkout bar, all drawn from the SellViewModel state flow.
 * User actions go straight to view-model methods, and the screen itself keeps only which of its
 * own sheets are open. For as long as it is composed it runs the hardware scanner relay, switching
 * the relay's input on or off as focus and overlays change. Overlays for the cart, product
 * options, provider picker, till actions and customer attach are drawn after the main column, each
 * only while its flag or request is set.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.liteui.LiteCategoryChips
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LiteCounterHeader
import com.garnevel.core.liteui.LiteTillActionsSheet
import com.garnevel.core.liteui.LiteTillHeaderActions
import com.garnevel.core.liteui.LocalLitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.ChargeBlocker
import com.garnevel.service.lite.domain.SellKind
import com.garnevel.service.lite.ui.options.ProductOptionsScreen
import com.garnevel.service.lite.ui.options.ProductOptionsViewModel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.liteui.LiteProductTile
import com.garnevel.service.lite.domain.SellItem
import androidx.compose.runtime.LaunchedEffect
import com.garnevel.core.liteui.LiteCartSheet
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.counter.CartQuantityDialog
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.service.lite.domain.ServiceCartState
import java.math.BigDecimal
import java.util.UUID
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.counter.CartUndoSnackbar
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.input.KeyboardType
import com.garnevel.core.model.Customer
import com.garnevel.core.posui.counter.MemberNameDialog

/**
 * Entry composable for selling. onCharge is called only once vm.blockers() is empty, either from
 * the checkout bar or through the cart sheet. The till number and the lock and close callbacks are
 * only passed on to the till actions sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellScreen(
    vm: SellViewModel,
    onCharge: () -> Unit,
    header: @Composable RowScope.() -> Unit = {},
    tillNo: String = "",
    onLockTill: () -> Unit = {},
    onCloseTill: () -> Unit = {},
) {
    // Collection runs only while the lifecycle is at least STARTED, so a backgrounded screen stops
    // reading the flow.
    val state by vm.state.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current
    // These three flags survive configuration changes through rememberSaveable; the options and
    // provider overlays are not kept here because they come from state requests.
    var cartOpen by rememberSaveable { mutableStateOf(false) }
    var customerSheetOpen by rememberSaveable { mutableStateOf(false) }
    var tillSheetOpen by rememberSaveable { mutableStateOf(false) }
    // True while the search field is focused; the hardware scanner
    // relay stays off then.
    val searchInteractions = remember { MutableInteractionSource() }
    // Fed by the interaction source that the search field reports its focus into.
    val searchFocused by searchInteractions.collectIsFocusedAsState()
    val palette = LocalLitePalette.current

    // Keyed on Unit, so the scanner starts once on entering composition and stops when the screen
    // leaves, however often it recomposes.
    DisposableEffect(Unit) {
        vm.startHardwareScanner()
        onDispose { vm.stopHardwareScanner() }
    }
    // The relay only feeds the search while nothing else takes input:
    // no focused search field, no customer sheet, no picker or options.
    val scanActive = !searchFocused && !customerSheetOpen &&
        state.providerRequest == null && state.optionsRequest == null
    // On each change of scanActive the previous effect is disposed first, which briefly sends
    // false, and then the new value is sent; leaving the screen always ends with false.
    DisposableEffect(scanActive) {
        vm.setHardwareScanActive(scanActive)
        onDispose { vm.setHardwareScanActive(false) }
    }

    // The grid takes weight 1f, so the header, search and chip rows above it and the checkout bar
    // below keep their natural height.
    Column(Modifier.fillMaxSize()) {
        LiteCounterHeader {
            header()
            // Tapping the till header action opens the till actions sheet drawn at the end of this
            // screen.
            LiteTillHeaderActions(0, null) {
                tillSheetOpen = true
            }
        }
        // Every keystroke goes to onQuery; the Done action also runs submitSearch and then hides
        // the soft keyboard, if there is one.
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::onQuery,
            singleLine = true,
            placeholder = ComposableSingletons_SellScreenKt.searchTextLambda,
            leadingIcon = ComposableSingletons_SellScreenKt.searchIconLambda,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                vm.submitSearch()
                keyboard?.hide()
            }),
            interactionSource = searchInteractions,
            shape = MaterialTheme.shapes.medium,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = palette.primary,
                unfocusedBorderColor = palette.edge,
            ),
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("sellSearch"),
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a customer attached the chip fills the row, and tapping it reopens the customer
            // sheet to change them.
            if (state.cart.hasCustomer) {
                // The label keeps only non-blank parts joined by two spaces, so name "Ana" with a
                // blank phone shows just "Ana", and both present show "Ana  555".
                InputChip(
                    modifier = Modifier.weight(1f).automationId("customerChip"),
                    selected = true,
                    onClick = { customerSheetOpen = true },
                    label = {
                        Text(
                            listOf(state.cart.customerName, state.cart.customerPhone)
                                .filter { it.isNotBlank() }
                                .joinToString("  "),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    trailingIcon = {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = stringResource(
                                R.string.svc_customer_remove,
                            ),
                            modifier = Modifier.size(18.dp)
                                .clickable { vm.detachCustomer() }
                                .automationId("btnCustomerRemove"),
                        )
                    },
                )
            } else {
                // Without a customer, a plain assist chip opens the same customer sheet.
                AssistChip(
                    modifier = Modifier.automationId("btnCustomer"),
                    onClick = { customerSheetOpen = true },
                    label = { Text(stringResource(R.string.svc_sell_add_customer)) },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                )
            }
            // Shown when the ticket is linked to a booking.
            if (state.cart.appointment != null) {
                // The booking label also takes weight 1f, so it shares the row evenly with a
                // selected customer chip.
                Spacer(Modifier.width(8.dp))
                val linkedLabel = stringResource(R.string.svc_sell_for_booking)
                Text(
                    text = linkedLabel,
                    modifier = Modifier.weight(1f)
                        .automationId("sellLinkedBooking"),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.primaryDark,
                )
            }
        }
        // One chip per SellFilter entry, in declaration order, with automation ids built from the
        // enum name.
        LiteCategoryChips(
            items = SellFilter.entries.toList(),
            selected = state.filter,
            label = { filterLabel(it) },
            onSelect = vm::selectFilter,
            automationIdOf = { "sellFilter-${it.name}" },
        )
        // The notice line takes space only while state.notice is set and is shown in the error
        // colour.
        state.notice?.let {
            Text(
                text = noticeText(it),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                    .automationId("sellNotice"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Rebuilt only when the cart lines change, so each card's inCart lookup is a set check
        // instead of a scan of the lines.
        val productsInCart = remember(state.cart.lines) {
            state.cart.lines.map { it.productId }.toSet()
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 100.dp),
            modifier = Modifier.weight(1f)
                .fillMaxWidth()
                .automationId("sellList"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A full-width header starts each run of items of the same kind.
            var lastKind: SellKind? = null
            // lastKind is reset whenever the grid content runs, so kinds A, A, B give header-A,
            // the two A items, header-B, then the B item.
            state.visibleItems.forEach { item ->
                if (item.kind != lastKind) {
                    lastKind = item.kind
                    val kind = item.kind
                    // The span of maxLineSpan stretches the header across every column, whatever
                    // the adaptive column count is.
                    item(key = "header-${kind.name}", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = kindHeader(kind),
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = palette.primaryDark,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // Item keys are product id strings, while header keys carry a "header-" prefix.
                item(key = item.product.productId.toString()) {
                    // Every kind goes through tap and marks cards already in the cart.
                    if (item.kind.isCompactCard) {
                        CompactSellCard(
                            item = item,
                            inCart = item.product.productId in productsInCart,
                            onClick = { vm.tap(item) },
                        )
                    } else {
                        SellCard(
                            item = item,
                            inCart = item.product.productId in productsInCart,
                            onClick = { vm.tap(item) },
                        )
                    }
                }
            }
        }
        // The bar is disabled on an empty cart, and its count label is formatted with the same
        // item count it shows.
        LiteCheckoutBar(
            itemCount = state.cart.itemCount,
            itemCountLabel = stringResource(R.string.svc_sell_ticket_count, state.cart.itemCount),
            total = state.cart.total,
            enabled = !state.cart.isEmpty,
            actionLabel = stringResource(R.string.svc_sell_charge),
            onClick = {
                val b = vm.blockers()
                if (b.isEmpty()) {
                    // With no blockers, charging proceeds without opening the cart.
                    onCharge()
                } else if (ChargeBlocker.EmptyCart !in b) {
                    cartOpen = true
                }
            },
            onOpenTicket = { cartOpen = true },
            modifier = Modifier.automationId("btnCharge"),
        )
    }

    // The sheet needs both the open flag and a non-empty cart, so emptying the cart removes it
    // even while cartOpen is still true.
    if (cartOpen && !state.cart.isEmpty) {
        // skipPartiallyExpanded makes the sheet open straight to full height.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { cartOpen = false }, sheetState = sheet) {
            CartSheetBody(
                model = vm,
                onCharge = onCharge,
                onClose = { cartOpen = false },
            )
        }
    }
    // The request destructures into product and variant ids; the options model is remembered on
    // both, so a new request builds a fresh model while recompositions of the same one keep it.
    state.optionsRequest?.let { (productId, variantId) ->
        val optionsModel = remember(productId, variantId) {
            ProductOptionsViewModel(
                vm.containerForOptions(),
                productId,
                variantId,
            )
        }
        // dismissOptions is handed over as the options screen's close callback.
        ProductOptionsScreen(optionsModel, vm::dismissOptions)
    }
    // Shown while the state carries a provider request; picking and dismissing both go to the view
    // model.
    state.providerRequest?.let { request ->
        ModalBottomSheet(onDismissRequest = vm::dismissProviderPicker) {
            ProviderPicker(state, request, vm)
        }
    }
    // The positional arguments are passed as they are; the sheet's own dismiss callback only
    // clears the flag.
    if (tillSheetOpen) {
        LiteTillActionsSheet(
            tillNo,
            { tillSheetOpen = false },
            null,
            0,
            null,
            {
                // The sheet closes before onLockTill runs.
                tillSheetOpen = false
                onLockTill()
            },
            {
                // The sheet closes before onCloseTill runs.
                tillSheetOpen = false
                onCloseTill()
            },
        )
    }

    // While this sheet is open scanActive is false, so scans do not reach the search field behind
    // it.
    if (customerSheetOpen) {
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { customerSheetOpen = false },
            sheetState = sheet,
        ) {
            // The sheet gets the current cart, to show who is attached, and the customers list,
            // and it can attach, detach or close itself.
            AttachCustomerSheet(
                vm = vm,
                current = state.cart,
                customers = state.customerResults,
                onClose = { customerSheetOpen = false },
            )
        }
    }
}

/*
 * Composable pieces and small helpers for the sell screen. Each composable reads a snapshot of
 * SellUiState through sellUiStateOf and hands it, together with SellViewModel, to a shared lite-UI
 * or sheet component. The ticket, customer and provider sheets are shown or hidden by
 * MutableState<Boolean> flags, which are only changed through the matching read and write helpers.
 * Callbacks from the sheets clear the right flag, and the ticket and provider paths then run a
 * follow-up action.
 */

// Read/write helpers for the sheet-open flags.
private fun readTicketOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeTicketOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCustomerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCustomerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readProviderOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeProviderOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// One grid tile via core:lite-ui. Taps go to SellViewModel.tap; the quantity shown is the
// sum of all cart lines for this product.
@Composable
private fun LazyGridItemScope.SellItemTile(
    item: SellItem,
    selectedIds: Set<String>,
    model: SellViewModel,
    state: State<SellUiState>,
) {
    val name = item.product.name
    val price = item.product.selling
    val color = item.product.color
    // A tile is highlighted when its productId is in selectedIds, whatever its cart quantity.
    val selected = item.product.productId.toString() in selectedIds
    val ui = sellUiStateOf(state)
    // Several cart lines can hold the same product, so their quantities are summed as BigDecimal.
    // For example, lines of 1 and 2.5 give 3.5. A product with no lines gives ZERO.
    val qty = ui.cart.lines
        .filter { it.productId == item.product.productId }
        .fold(java.math.BigDecimal.ZERO) { acc, line -> acc.add(line.quantity) }
    LiteProductTile(
        name = name,
        price = price,
        onClick = { model.tap(item) },
        modifier = Modifier.automationId("sellItem-${item.product.productId}"),
        color = color,
        selected = selected,
        quantityInCart = qty,
    )
}

/** Ticket sheet content. */
@Composable
private fun ColumnScope.sellTicketSheet(
    sellViewModel: SellViewModel,
    ticketsOpen: MutableState<Boolean>,
    showTickets: () -> Unit,
    state: State<SellUiState>,
) {
    val ui = sellUiStateOf(state)
    TicketSheet(ui, sellViewModel, {
        // Only closes and continues when nothing blocks the ticket.
        if (sellViewModel.blockers().isEmpty()) { writeTicketOpen(ticketsOpen, false); showTickets() }
    })
}

/** Provider picker sheet content. */
@Composable
private fun ColumnScope.sellProviderSheet(
    providerRequest: ProviderRequest,
    sellViewModel: SellViewModel,
    state: State<SellUiState>,
) {
    // The provider picker gets the current state snapshot and the request, and leaves all handling
    // to the view model.
    ProviderPicker(sellUiStateOf(state), providerRequest, sellViewModel)
}

@Composable
internal fun ColumnScope.sellCustomerSheet(
    sellViewModel: SellViewModel,
    customerOpen: MutableState<Boolean>,
    state: State<SellUiState>,
) {
    val ui = sellUiStateOf(state)
    // Closing the customer sheet only clears its own flag, with no follow-up action.
    CustomerSheet(ui, sellViewModel) {
        writeCustomerOpen(customerOpen, false)
    }
}

/**
 * The flag is cleared before onDone runs, so onDone already sees the provider sheet as closed.
 */
private fun dismissProvider(onDone: () -> Unit, providerOpen: MutableState<Boolean>) {
    writeProviderOpen(providerOpen, false); onDone()
}

/**
 * Same order as dismissProvider: clear the flag first, then call onDone.
 */
private fun closeProvider(onDone: () -> Unit, providerOpen: MutableState<Boolean>) {
    writeProviderOpen(providerOpen, false); onDone()
}

/*
 * Shows the ticket bottom sheet and, while a cart line is selected, a quantity dialog for that
 * line. The selection, a counter and an undo slot are remembered here and passed into the sheet
 * content, so they survive recomposition and are shared with it. Setting a line id opens the
 * dialog. Confirm, remove, dismiss and change-choices each call the view model where needed and
 * then clear the selection, which closes the dialog.
 */

// ---------------------------------------------------------------------------
// Ticket bottom sheet.
// ---------------------------------------------------------------------------

@Composable
internal fun TicketSheet(
    state: SellUiState,
    model: SellViewModel,
    onCharge: () -> Unit,
) {
    // Starts at zero and is only handed to the sheet content. Remembering it here keeps its value
    // across recompositions.
    val countState = remember { mutableStateOf(0) }

    // Line whose quantity dialog is open, if any.
    val selectedLineId = remember { mutableStateOf<UUID?>(null) }
    // Starts as null. Each entry pairs an undo entry with a cart state, and is owned here so it
    // outlives recompositions of the sheet content.
    val undoEntry = remember { mutableStateOf<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>(null) }
    // Copying the id into a local lets the lambdas below use it as a non-null UUID. Reading the
    // state also recomposes this function whenever the selection changes.
    val flaggedId = selectedLineId.value
    if (flaggedId != null) {
        // The line is looked up again on every composition, so the dialog always shows the cart's
        // current values.
        val line = state.cart.lines.firstOrNull { it.lineItemId == flaggedId }
        if (line != null) {
            // Only plain lines (neither a service nor a prepaid-package redemption) take a new quantity.
            val quantityEditable = !state.cart.isService(flaggedId) && line.servicePackageBalanceId == null
            // The preview total is computed on a copy of the line, so the cart only changes on
            // confirm. When the quantity is not editable, confirm just closes the dialog.
            CartQuantityDialog(
                name = line.description.orEmpty(),
                quantity = line.quantity,
                unitPrice = line.unitPrice,
                totalFor = { quantity -> line.copy(quantity = quantity).subTotalAfterTax },
                onConfirm = { quantity ->
                    if (quantityEditable) model.setQuantity(flaggedId, quantity)
                    selectedLineId.value = null
                },
                onRemove = {
                    model.remove(flaggedId)
                    selectedLineId.value = null
                },
                onDismiss = { selectedLineId.value = null },
                // Products with options can change their choices from this dialog; the chosen
                // quantity is applied first when the line's quantity is editable.
                onChangeChoices = state.snapshot.items
                    .firstOrNull { it.product.productId == line.productId }
                    ?.takeIf { it.product.hasOptions }
                    ?.let {
                        { quantity: BigDecimal, _: BigDecimal, _: BigDecimal? ->
                            if (quantityEditable) model.setQuantity(flaggedId, quantity)
                            model.changeChoices(flaggedId)
                            // The two trailing dialog values are ignored. Clearing the selection
                            // closes the dialog once choices are requested.
                            selectedLineId.value = null
                        }
                    },
                quantityEditable = quantityEditable,
            )
        } else {
            // Line is no longer in the cart — close the dialog.
            LaunchedEffect(flaggedId) { selectedLineId.value = null }
        }
    }

    LiteCartSheet(
        modifier = Modifier.padding(bottom = 16.dp),
    ) {
        // Passes the sheet's own receiver as scope, along with the remembered states, so the
        // content can update the selection and undo slot directly.
        ticketSheetContent(state = state,model = model,onCharge = onCharge,countState = countState,undoState = undoEntry,selectedLineId = selectedLineId,scope = this)
    }
}

/*
 * Renders the service ticket as a column of cart lines, each with quantity buttons, a delete
 * button and a left swipe that removes it, followed by the total and a charge bar. Everything
 * shown is read from the SellUiState passed in, and every edit goes through SellViewModel calls
 * such as incrementLine, decrementLine and removeLine. A removal first stores the view model's
 * lastCartMutation beside an undo entry, so the snackbar can later hand that stored cart state to
 * restoreCart. Undo or dismiss then clears the stored pair.
 */

/**
 * As a ColumnScope extension it emits its children straight into the caller's Column instead of
 * wrapping them in a layout of its own. onCharge is passed unchanged to the checkout bar.
 */
@Composable
private fun ColumnScope.TicketSheet(
    ui: SellUiState,
    viewModel: SellViewModel,
    onCharge: () -> Unit,
) {
    // Pairs the entry the snackbar shows with the cart state to restore. It stays null when
    // lastCartMutation was null at removal time, so no snackbar appears in that case.
    var undoRemoved by remember { mutableStateOf<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>(null) }
    var ticketSheetCount by remember { mutableStateOf(0) }

    Text(
        text = stringResource(R.string.svc_ticket_title),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    // The notice line is composed only when ui.notice is non-null, and noticeText turns it into
    // the displayed string.
    ui.notice?.let { notice ->
        Text(
            text = noticeText(notice),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The list is capped at 420dp, so a long ticket scrolls inside itself and the total and charge
    // bar stay below it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        // Keying items by lineItemId keeps each row's remembered drag state with its own line when
        // other lines are removed.
        items(ui.cart.lines, key = { it.lineItemId.toString() }) { line ->
            val density = LocalDensity.current
            val removeVelocityThreshold = minOf(100f, with(density) { 64.dp.toPx() })
            // The drag state is keyed on lineItemId too, so a row shown for a different line
            // starts again from a zero offset.
            var rowOffset by remember(line.lineItemId) { mutableFloatStateOf(0f) }
            var rowDragging by remember(line.lineItemId) { mutableStateOf(false) }
            val onDragStart = remember(line.lineItemId) { { rowDragging = true; Unit } }
            val onDelta = remember(line.lineItemId) {
                { delta: Float ->
                    val height = with(density) { 64.dp.toPx() }
                    // The offset is clamped to plus or minus 64dp converted to pixels. At density
                    // 3 that is 192 px, so even a long swipe stops at -192.
                    rowOffset = (rowOffset + delta).coerceIn(-height, height)
                }
            }
            val onDragEnd = remember(line.lineItemId, viewModel) {
                {
                    rowDragging = false
                    // Removal depends on the offset at release, not on speed, because 100 px, or
                    // the full 64dp clamp when smaller, is compared against pixels. At density 3,
                    // a release at -150 px removes the
                    // line, while a release at -80 px only snaps the row back.
                    if (rowOffset <= -removeVelocityThreshold) {
                        ticketSheetCount = 0
                        // lastCartMutation is read before removeLine runs. That earlier value is
                        // the one onUndo later passes to restoreCart.
                        undoRemoved = viewModel.lastCartMutation?.let { CartUndoEntry(listOf(ui.cart.lines.indexOf(line) to line), line.description.orEmpty(), System.nanoTime()) to it }
                        viewModel.remove(line.lineItemId)
                    }
                    // The offset is reset after every release, whether or not the line was
                    // removed, so the next drag starts from zero.
                    rowOffset = 0f
                    Unit
                }
            }
            // A cancelled drag clears the offset and the dragging flag without removing anything.
            val onDragCancel = remember(line.lineItemId) { { rowDragging = false; rowOffset = 0f; Unit } }
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(
                    Modifier.fillMaxWidth()
                        .pointerInput(Unit, onDragStart, onDelta, onDragEnd, onDragCancel) {
                            // pointerInput is keyed on the callbacks, so the detector restarts
                            // with the new ones if any of them is recreated. Each move is marked
                            // consumed, so enclosing handlers that check consumption ignore it.
                            detectHorizontalDragGestures(
                                onDragStart = { onDragStart() },
                                onDragEnd = onDragEnd,
                                onDragCancel = onDragCancel,
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    onDelta(dragAmount)
                                },
                            )
                        }
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(line.description.orEmpty(), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        MoneyText(line.unitPrice, style = MaterialTheme.typography.bodyMedium)
                    }
                    // What happens at quantity one is left entirely to decrementLine.
                    IconButton(
                        onClick = { ticketLineDecrement(viewModel, line.lineItemId, line) },
                        modifier = Modifier.testTag("qtyMinus_${line.lineItemId}_${line.description}"),
                    ) { Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.svc_qty_minus)) }
                    Text("${line.quantity}", fontWeight = FontWeight.Bold)
                    IconButton(
                        onClick = { ticketLineIncrement(viewModel, line.lineItemId, line) },
                        modifier = Modifier.testTag("qtyPlus_${line.lineItemId}_${line.description}"),
                    ) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.svc_qty_plus)) }
                    // This follows the same removal path as a swipe: the undo snapshot is captured
                    // first, then the line is removed.
                    IconButton(
                        onClick = {
                            ticketSheetCount = 0
                            undoRemoved = viewModel.lastCartMutation?.let { CartUndoEntry(listOf(ui.cart.lines.indexOf(line) to line), line.description.orEmpty(), System.nanoTime()) to it }
                            viewModel.remove(line.lineItemId)
                        },
                        modifier = Modifier.testTag("ticketRemove_${line.lineItemId}_${line.description}"),
                    ) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.svc_remove)) }
                    MoneyText(
                        line.subTotalAfterTax,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
    // Undo restores the stored cart state when one is present, then clears the pair, which hides
    // the snackbar because entry becomes null. Dismiss only clears the pair.
    CartUndoSnackbar(
        entry = undoRemoved?.first,
        onUndo = remember(viewModel) {
            {
                ticketSheetCount++
                undoRemoved?.second?.let { viewModel.restoreCart(it) }
                undoRemoved = null
            }
        },
        onDismiss = remember { { undoRemoved = null } },
    )
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.svc_ticket_total), style = MaterialTheme.typography.titleMedium)
        MoneyText(
            ui.cart.total,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = LocalLitePalette.current.primaryDark,
        )
    }
    Spacer(Modifier.height(10.dp))
    // The charge bar is always enabled, whatever the item count. itemCount is also the format
    // argument of the count label.
    LiteCheckoutBar(
        itemCount = ui.cart.itemCount,
        total = ui.cart.total,
        enabled = true,
        onClick = onCharge,
        modifier = Modifier.automationId("btnChargeFromTicket"),
        actionLabel = stringResource(R.string.svc_sell_charge),
        itemCountLabel = stringResource(R.string.svc_sell_ticket_count, ui.cart.itemCount),
    )
}

/*
 * Compose pieces for a sell screen: one cart ticket line, a dialog for picking a service provider,
 * the top bar, and the empty-cart placeholder. Each piece reads from SellUiState, CartState or
 * LineItem and passes every tap to a SellViewModel call, so the view model owns the cart and the
 * UI only recomposes from what it exposes. The only local state is the radio selection inside the
 * provider dialog. That dialog returns its choice through onConfirm, and the caller decides when
 * it closes. Every interactive element gets an automationId, and tags inside a ticket line end
 * with that line's id so they stay unique.
 */

// One cart line: description, price and remove button, then provider and
// session chips for service lines or quantity steppers for the rest.
@Composable
internal fun TicketLine(
    item: LineItem,
    state: SellUiState,
    model: SellViewModel,
    onEdit: () -> Unit,
) {
    // The line item id is used for every view model call and every automation tag below, so all
    // actions on this row go to this line only.
    val id = item.lineItemId
    // Whether the line is a service comes from the cart, not from the item. It chooses between the
    // provider and session chips and the quantity steppers.
    val isService = state.cart.isService(id)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .automationId("ticketLine-$id"),
    ) {
        // Tapping the description or price row calls onEdit. The remove button sits in the same
        // row but handles its own click.
        Row(
            modifier = Modifier.clickable(onClick = onEdit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The suffix uses compareTo because it ignores scale: 1.00 counts as one and gets no
            // suffix, where equals would treat it as different. For 2.50, stripTrailingZeros gives
            // 2.5, so the label ends in "  x2.5". toPlainString keeps 100 as "100" instead of
            // "1E+2".
            Text(
                (item.description ?: "") + if (item.quantity.compareTo(BigDecimal.ONE) != 0) "  x${item.quantity.stripTrailingZeros().toPlainString()}" else "",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            MoneyText(item.subTotalAfterTax, style = MaterialTheme.typography.titleMedium)
            // Removal goes straight to the view model with no confirmation step.
            IconButton(onClick = { model.remove(id) }, modifier = Modifier.automationId("lineRemove-$id")) {
                Icon(RxIcons.Delete, stringResource(R.string.common_delete))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isService) {
                AssistChip(
                    onClick = { model.changeProvider(id) },
                    label = {
                        Text(
                            text = item.serviceProviderName?.let {
                                // If no provider name is set, the chip asks the user to pick one.
                                // Otherwise it shows the provider name in the by-string.
                                stringResource(R.string.svc_ticket_by, it)
                            } ?: stringResource(R.string.svc_ticket_pick_provider),
                            color = if (item.serviceProviderId == null) {
                                // The error colour depends on serviceProviderId, not on the name,
                                // so a line with no provider id is marked even if a name is
                                // present.
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    },
                    modifier = Modifier.automationId("lineProvider-$id"),
                )
                // A line already linked to a package balance offers only release. The use-session
                // chip appears only when no balance is attached.
                if (item.servicePackageBalanceId != null) {
                    AssistChip(
                        onClick = { model.releaseSession(id) },
                        label = {
                            Text(stringResource(R.string.svc_ticket_release_session))
                        },
                        modifier = Modifier.automationId("lineReleaseSession-$id"),
                        trailingIcon = {
                            Icon(RxIcons.Close, contentDescription = null)
                        },
                    )
                } else {
                    // Only the first eligible balance for this line is offered. If the map has no
                    // entry or the list is empty, no session chip is shown.
                    val bal = state.eligible[id]?.firstOrNull()
                    if (bal != null) {
                        AssistChip(
                            onClick = { model.useSession(id, bal) },
                            label = {
                                Text(stringResource(R.string.svc_ticket_use_session, bal.remainingSessions))
                            },
                            modifier = Modifier.automationId("lineUseSession-$id"),
                        )
                    }
                }
            } else {
                // Non-service lines get minus and plus buttons around the quantity. decrementLine
                // and incrementLine receive the current item, so the new quantity is worked out
                // from it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { ticketLineDecrement(model, id, item) }, modifier = Modifier.automationId("lineMinus-$id")) {
                        Icon(RxIcons.RemoveCircleOutline, stringResource(R.string.sell_qty_decrement))
                    }
                    // Same formatting as the title suffix, so a quantity of 3.000 shows as "3".
                    Text(item.quantity.stripTrailingZeros().toPlainString(), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { ticketLineIncrement(model, id, item) }, modifier = Modifier.automationId("linePlus-$id")) {
                        Icon(RxIcons.AddCircleOutline, stringResource(R.string.sell_qty_increment))
                    }
                }
            }
        }
    }
}

/**
 * A modal list of providers with radio buttons. When a customer is given, each row may show when
 * that provider last served them. Confirm passes the selected provider id to onConfirm, and Cancel
 * or an outside tap calls onDismiss.
 */
@Composable
private fun ProviderPickerDialog(
    serviceName: String,
    providers: List<ProviderOption>,
    currentProviderId: UUID?,
    customerId: UUID?,
    model: SellViewModel,
    onConfirm: (UUID) -> Unit,
    onDismiss: () -> Unit,
) {
    // The default choice is recomputed only when the providers, the current provider or the
    // customer change. It is not recomputed on every recomposition.
    val preselected = remember(providers, currentProviderId, customerId) { preselectProvider(providers, currentProviderId, customerId) }
    // The selection starts from the preselected value on first composition and after that changes
    // only through taps. If it is still null, Confirm does nothing and the dialog stays open.
    var selected by remember { mutableStateOf(preselected) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(serviceName, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.automationId("providerDialog"),
        text = {
            Column {
                Text(stringResource(R.string.svc_provider_title), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // With no providers, a message replaces the list and Confirm is disabled.
                if (providers.isEmpty()) {
                    Text(stringResource(R.string.svc_provider_no_providers))
                } else {
                    // weight with fill false lets the list shrink to fit its rows but never take
                    // more than the space left. A long list scrolls while the heading and buttons
                    // stay in view.
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // Rows are keyed by provider id, so each row keeps its identity if the
                        // list is reordered.
                        items(providers, key = { it.id.toString() }) { p ->
                            val since = model.stylistLastServedRelative(customerId, p.id)
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { selected = p.id }
                                        .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The whole row and the radio button both set the same selection,
                                // so either can be tapped.
                                RadioButton(
                                    selected = selected == p.id,
                                    onClick = { selected = p.id },
                                    modifier = Modifier.automationId("provider-${p.id}"),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The last-served line appears only when the view model
                                    // returns a value for this customer and provider.
                                    if (since != null) {
                                        Text(
                                            stringResource(R.string.cust_stylist_last_served, since),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = providers.isNotEmpty(),
                onClick = { selected?.let(onConfirm) },
                modifier = Modifier.automationId("providerPickConfirm"),
            ) { Text(stringResource(R.string.common_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.automationId("providerPickCancel")) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * A header row with the customer chip on the left and the clear and hold actions on the right.
 * Clear and hold are disabled when the cart is empty.
 */
@Composable
private fun SellTopBar(
    model: SellViewModel,
    cart: ServiceCartState,
    empty: Boolean,
) {
    Row(
        modifier = Modifier.padding(Spacing.None).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip shows the cart's customer label, or a no-customer text when none is set.
        // Tapping it asks the view model to choose a customer.
        TextButton(onClick = { model.chooseCustomer() }, modifier = Modifier.automationId("customerHeaderChip")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(RxIcons.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(cart.customerName.ifBlank { null } ?: stringResource(R.string.sell_no_customer), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The weighted spacer takes the remaining width, which pushes clear and hold to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        TextButton(
            enabled = !empty,
            onClick = { model.clear() },
            modifier = Modifier.automationId("clearLink"),
        ) { Text(stringResource(R.string.sell_clear), style = MaterialTheme.typography.labelMedium) }
        // Hold does not call a method. It sets the view model's heldNoteOpen flag directly.
        IconButton(enabled = !empty, onClick = { model.heldNoteOpen = true }, modifier = Modifier.automationId("holdBtn")) {
            Icon(RxIcons.Hold, contentDescription = null)
        }
    }
}

/**
 * Shown in place of the ticket when the cart has no lines. It is a centred icon, a message and a
 * hint, plus a button that opens the menu.
 */
@Composable
private fun EmptyState(model: SellViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(RxIcons.AddShoppingCart, contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.sell_cart_empty), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.sell_empty_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // This button is the empty state's only action and leads to openMenu on the view model.
        Button(onClick = { model.openMenu() }, modifier = Modifier.automationId("viewServicesNested")) {
            Text(stringResource(R.string.sell_view_services))
        }
    }
}

/*
 * Renders a picker that lists service providers as chips, plus two helpers that move a cart line's
 * quantity up or down by one through the view model. Which chip shows as selected depends on the
 * request. For a line change it is that line's provider; for adding a service it is the cart's
 * last provider. Tapping any chip passes that employee to the view model's pickProvider.
 */

/**
 * No lower bound is applied here: a quantity of 1 yields 0 and 0.5 yields -0.5, and setQuantity
 * receives that value as it is.
 */
internal fun ticketLineDecrement(model: SellViewModel, uuid: UUID, item: LineItem) {
    val quantity = item.quantity
    val one = BigDecimal.ONE
    val decremented = quantity.subtract(one)
    model.setQuantity(uuid, decremented)
}

/**
 * BigDecimal addition keeps the larger scale, so 2.50 becomes 3.50 rather than 3.5.
 */
internal fun ticketLineIncrement(model: SellViewModel, uuid: UUID, item: LineItem) {
    val quantity = item.quantity
    val one = BigDecimal.ONE
    val incremented = quantity.add(one)
    model.setQuantity(uuid, incremented)
}

@Composable
private fun ProviderPicker(state: SellUiState, request: ProviderRequest, model: SellViewModel) {
    // A null id leaves every chip unselected. That happens when no cart line matches the request's
    // lineId or the line has no provider. The sort below gives the current provider key 0 and
    // everyone else key 1. Because sortedWith is stable, the other providers keep their snapshot
    // order.
    val currentProviderId: UUID? = when (request) {
        is ProviderRequest.ChangeLine -> {
            val item = state.cart.lines.firstOrNull { it.lineItemId == request.lineId }
            item?.serviceProviderId
        }
        is ProviderRequest.AddService -> state.cart.lastProviderId
    }
    // The currently selected provider is listed first.
    val providers = state.snapshot.providers.sortedWith(
        compareBy({ if (it.employeeId != currentProviderId) 1 else 0 })
    )
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .padding(bottom = 24.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.svc_provider_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // Only adding a service shows the product name under the title. Changing an existing line
        // shows the title alone.
        if (request is ProviderRequest.AddService) {
            Text(
                request.item.product.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.height(12.dp))
        // With no providers the error text is shown and the FlowRow below renders no chips.
        if (providers.isEmpty()) {
            Text(
                stringResource(R.string.svc_provider_none),
                color = MaterialTheme.colorScheme.error
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            for (employee in providers) {
                // Every chip calls pickProvider, including the chip that is already selected. Its
                // automation id is the prefix followed by the employee's UUID.
                FilterChip(
                    selected = employee.employeeId == currentProviderId,
                    onClick = { model.pickProvider(employee) },
                    label = {
                        Text(
                            employee.name,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(vertical = 10.dp)
                        )
                    },
                    modifier = Modifier
                        .heightIn(min = 52.dp)
                        .automationId("providerChip-" + employee.employeeId)
                )
            }
        }
    }
}

/*
 * Lets the cashier pick, quick-add or detach the customer on the current sale, and rename a listed
 * member. Typed text lives in remembered local state, while search results and cart status come in
 * through SellUiState and every change is sent to SellViewModel. Each action that changes the
 * sale's customer (attach, quick add, detach) calls the model first and only then onDone. Whether
 * Edit buttons appear is asked of the model once, and the rename dialog is driven by the editing
 * state.
 */

// Customer sheet of the sell screen: search results, quick-add form, detach button
// and the member-name dialog for the customer being edited.
@Composable
private fun CustomerSheet(
    state: SellUiState,
    model: SellViewModel,
    onDone: () -> Unit,
) {
    // These remembered values start empty each time the sheet enters composition. The search text
    // is both kept here and pushed to the model on every keystroke.
    var customerSearch by remember { mutableStateOf("") }
    var quickAddName by remember { mutableStateOf("") }
    var quickAddPhone by remember { mutableStateOf("") }
    // Whether the per-row Edit button shows.
    var canEditName by remember { mutableStateOf(false) }
    // The Unit key makes this run once while the sheet stays composed. Until it finishes,
    // canEditName stays false and no Edit buttons are shown.
    LaunchedEffect(Unit) { canEditName = model.canEditMemberName() }
    // The customer currently open in the rename dialog (null = none).
    var editing by remember { mutableStateOf<Customer?>(null) }

    // imePadding pushes the content up by the keyboard's height so the quick-add fields stay
    // visible while typing.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.svc_customer_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = customerSearch,
            onValueChange = { customerSearch = it; model.searchCustomers(it) },
            label = { Text(stringResource(R.string.svc_customer_search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).automationId("customerSearch"),
        )
        // The list is capped at 220dp and scrolls past that, so the quick-add form below stays on
        // screen however many results come back.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            // Keys must be unique within a LazyColumn, so each customerId may appear only once in
            // customerResults. Each row shows the display name, followed by two spaces and
            // phoneE164 when that is not null.
            items(state.customerResults, key = { it.customerId.toString() }) { c ->
                Text(
                    text = c.name + (c.telephone?.let { "  $it" } ?: ""),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The customer is attached before onDone runs, so the model
                                // already holds the choice when the caller reacts.
                                model.attachCustomer(c)
                                onDone()
                            }
                            .padding(vertical = 14.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Edit button, shown only when the member name may be edited.
                if (canEditName) {
                    // Stores this row's customer, which makes the dialog at the end of the sheet
                    // open for it.
                    TextButton(onClick = { editing = c }) { Text(stringResource(R.string.svc_customer_edit)) }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.svc_customer_quick_add),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = quickAddName,
            onValueChange = { quickAddName = it },
            label = { Text(stringResource(R.string.lbl_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("quickAddName"),
        )
        OutlinedTextField(
            value = quickAddPhone,
            onValueChange = { quickAddPhone = it },
            label = { Text(stringResource(R.string.lbl_phone)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("quickAddPhone"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Enabled only when both fields hold non-blank text; a name or phone of only spaces keeps
        // it disabled. The raw text is passed to the model as typed.
        Button(
            onClick = { model.quickAddCustomer(quickAddName, quickAddPhone); onDone() },
            modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnQuickAdd"),
            enabled = quickAddName.isNotBlank() && quickAddPhone.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) { Text(stringResource(R.string.svc_customer_quick_add)) }
        // Detach is offered only when the cart already has a customer attached.
        if (state.cart.hasCustomer) {
            TextButton(onClick = {
                model.detachCustomer()
                onDone()
            }, modifier = Modifier.automationId("btnCustomerDetach")) {
                Text(stringResource(R.string.svc_customer_detach))
            }
        }
    }

    // The dialog sits outside the Column so it is not laid out with the sheet. onSave renames by
    // the id captured when Edit was tapped and does not clear editing; only dismiss or disconnect
    // set it back to null to close the dialog.
    editing?.let { target ->
        MemberNameDialog(
            member = target,
            onSave = { name -> model.renameMember(target.customerId, name) },
            onDismiss = { editing = null },
            onSaved = { editing = null },
        )
    }
}

/*
 * Turns the sell screen's filter, item-kind and notice values into localized text through Compose
 * string resources. Each `when` is an expression with no `else`, so a new value without a branch
 * fails to compile.
 */

/**
 * Composable because `stringResource` resolves against the current composition's configuration, so
 * labels follow locale changes and can only be read during composition.
 */
@Composable
private fun filterLabel(filter: SellFilter): String = stringResource(
    when (filter) {
        SellFilter.All -> R.string.svc_filter_all
        SellFilter.Services -> R.string.svc_filter_services
        SellFilter.Packages -> R.string.svc_filter_packages
        SellFilter.Goods -> R.string.svc_filter_goods
    }
)

// Kind headers reuse the filter labels.
@Composable
private fun kindHeader(kind: SellKind): String = stringResource(
    when (kind) {
        // Each kind header uses the same string as its matching filter, so a section heading and
        // its filter chip always read alike.
        SellKind.Service -> R.string.svc_filter_services
        SellKind.Package -> R.string.svc_filter_packages
        SellKind.Goods -> R.string.svc_filter_goods
    }
)

@Composable
private fun noticeText(notice: SellNotice): String = stringResource(
    when (notice) {
        // Every notice maps to its own message string.
        SellNotice.NotFound -> R.string.svc_notice_not_found
        SellNotice.SessionRefused -> R.string.svc_notice_session_refused
        SellNotice.ProviderMissing -> R.string.svc_notice_provider_missing
        SellNotice.PackageNeedsCustomer -> R.string.svc_notice_package_needs_customer
        SellNotice.SessionNotAvailable -> R.string.svc_notice_session_not_available
        SellNotice.CustomerSaveFailed -> R.string.svc_notice_customer_save_failed
    }
)
