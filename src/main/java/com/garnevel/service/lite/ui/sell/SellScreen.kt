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
            placeholder = { Text(stringResource(R.string.svc_sell_search)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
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
                    // Film rentals get their own card and go through addFilm; the other kinds use
                    // tapProduct and mark cards already in the cart.
                    if (item.kind == SellKind.MovieRental) {
                        FilmCard(item, onClick = { vm.addFilm(item) })
                    } else if (item.kind.isCompactCard) {
                        CompactSellCard(
                            item = item,
                            inCart = item.product.productId in productsInCart,
                            onClick = { vm.tapProduct(item) },
                        )
                    } else {
                        SellCard(
                            item = item,
                            inCart = item.product.productId in productsInCart,
                            onClick = { vm.tapProduct(item) },
                        )
                    }
                }
            }
        }
        // The bar is disabled on an empty cart, and its count label is formatted with the same
        // item count it shows.
        LiteCheckoutBar(
            itemCount = state.cart.itemCount,
            countLabel = stringResource(R.string.svc_sell_ticket_count, state.cart.itemCount),
            total = state.cart.total,
            enabled = !state.cart.isEmpty,
            chargeLabel = stringResource(R.string.svc_sell_charge),
            onCharge = {
                val b = vm.blockers()
                if (b.isEmpty()) {
                    // With no blockers, charging proceeds without opening the cart.
                    onCharge()
                } else if (ChargeBlocker.EmptyCart !in b) {
                    cartOpen = true
                }
            },
            onOpenCart = { cartOpen = true },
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
            ProviderPickerSheet(
                request = request,
                providers = state.providers,
                onPick = vm::pickProvider,
            )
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
                current = state.cart,
                customers = state.customers,
                onAttach = vm::attachCustomer,
                onDetach = vm::detachCustomer,
                onClose = { customerSheetOpen = false },
            )
        }
    }
}
