/*
 * Renders the Lite menu: a top bar, a search field with category and in-app filter chips, a grid
 * of dish cards, and a pinned button that opens an add-dishes bottom sheet. MenuScreen publishes
 * the host's kind through a composition local, then MenuContent redraws from the view model's
 * state flow. Every filter change goes out through a vm callback (onQuery, onCategory,
 * onToggleInApp) and comes back as new state. Two saveable flags pick what is shown: the add sheet
 * over the menu, or SharedChoicesCounter in place of the whole menu. Per-dish stock badges come
 * from a price gate built once over the host mode's free-items prefs.
 */
package com.garnevel.core.litemenu

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litechoices.SharedChoicesEntry
import com.garnevel.core.litechoices.SharedChoicesFlow
import com.garnevel.core.litechoices.SharedStart
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.PrefsLiteFreeItems
import com.garnevel.core.litehost.ProvideLiteOnlineClient
import com.garnevel.core.liteui.LocalTileLongClick
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId

import java.util.UUID

/**
 * The Menu: a searchable grid of the host's dishes with category chips and an
 * "Add a dish" sheet.
 */
@Composable
fun MenuScreen(
    vm: MenuViewModel,
    onEdit: (UUID) -> Unit,
    onScanNew: () -> Unit,
    onBack: () -> Unit,
    /** Open the "Add a dish" sheet as soon as the Menu mounts. */
    startWithAdd: Boolean = false,
) {
    // Publish the surface kind (Dishes vs Items) to the Lite UI below.
    CompositionLocalProvider(LocalLiteMenuKind provides vm.host.kind) {
        // Only code composed inside this block sees vm.host.kind through LocalLiteMenuKind, so
        // MenuContent and everything it draws must stay within the provider.
        MenuContent(vm, onEdit, onScanNew, onBack, startWithAdd)
    }
}

/**
 * The opt-in covers ModalBottomSheet and rememberModalBottomSheetState, which are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuContent(
    vm: MenuViewModel,
    onEdit: (UUID) -> Unit,
    onScanNew: () -> Unit,
    onBack: () -> Unit,
    startWithAdd: Boolean,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below its active state.
    // Reading through the delegate makes every state emission recompose the screen, and all of s
    // below comes from that one snapshot.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    // "Add a dish" opens a bottom sheet in place; it starts open when startWithAdd is set.
    var addSheetOpen by rememberSaveable { mutableStateOf(startWithAdd) }
    // When set, the shared choices counter replaces the menu.
    var sharedOpen by rememberSaveable { mutableStateOf(false) }

    // The early return comes before connection and gate are remembered. While the counter is open
    // those slots leave composition, and they are computed again when the menu returns.
    if (sharedOpen) {
        // Closing only clears the flag. The menu then recomposes from the same vm, so the query
        // and filters held in vm state are still in place.
        SharedChoicesCounter(host = vm.host, onClose = { sharedOpen = false })
        return
    }

    // Remembered without keys, so it is read once per entry into composition and may be null.
    // Later uses go through ?., so a null connection gives a null base URL and an empty token.
    val connection = remember { vm.host.connection() }
    val context = LocalContext.current
    // Price gate over the free-items prefs; its price rule passes the product through unchanged.
    val gate = remember {
        LitePriceGate(
            PrefsLiteFreeItems(
                context,
                vm.host.modeId,
            ),
            { product, _ -> Result.success(product) },
        )
    }

    // Online state is refreshed whenever the add sheet is closed.
    LaunchedEffect(addSheetOpen) { if (!addSheetOpen) vm.refreshOnline() }

    // The grid Box takes weight(1f), so it absorbs whatever height is left after the top bar and
    // search area, and the add button stays pinned at the bottom.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Top bar.
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.automationId("btnItemsBack"),
                content = `ComposableSingletons$MenuScreenKt`.backIcon,
            )
            // lmText receives both the Dishes-style and Items-style title ids. stringResource
            // resolves whichever id it returns, and the same pattern repeats for every paired
            // string below.
            Text(
                stringResource(
                    lmText(com.garnevel.core.litemenu.R.string.lm_menu_title, com.garnevel.core.litemenu.R.string.lmi_menu_title),
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
            )
            // The chip reads LocalCurrencySymbol, so it shows whatever symbol an ancestor
            // provides.
            CurrencyChip()
            // The hint text is resolved here, so HintButton only receives a finished string and
            // has no dependency on the menu kind.
            HintButton(
                stringResource(
                    lmText(com.garnevel.core.litemenu.R.string.lm_menu_hint, com.garnevel.core.litemenu.R.string.lmi_menu_hint),
                ),
            )
        }

        // Search + category chips.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The field keeps no local text. Each keystroke goes to vm.onQuery, and the value
            // shown is s.query from the next state. The placeholder formats s.total into the hint,
            // so a menu with 12 dishes passes 12.
            OutlinedTextField(
                value = s.query,
                onValueChange = vm::onQuery,
                modifier = Modifier.fillMaxWidth().automationId("itemsSearch"),
                placeholder = {
                    Text(
                        stringResource(
                            lmText(com.garnevel.core.litemenu.R.string.lm_search_hint, com.garnevel.core.litemenu.R.string.lmi_search_hint),
                            s.total,
                        ),
                    )
                },
                leadingIcon = `ComposableSingletons$MenuScreenKt`.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            // Shared choices entry: Dishes only, and only once the menu has dishes.
            if (vm.host.kind == LiteMenuKind.Dishes && s.total > 0) {
                // A tap sets sharedOpen, and the next recomposition takes the early return above
                // and shows the counter instead of the menu.
                SharedChoicesEntry(
                    onClick = { sharedOpen = true },
                    modifier = Modifier.automationId("btnSharedChoices"),
                )
            }
            // Chip row: shown when there's more than one category or any in-app dish.
            if (s.chips.size > 1 || s.inAppCount > 0) {
                // Example: a single "All" chip with inAppCount 0 hides the row. The same single
                // chip with inAppCount 3 shows it, holding the All chip plus the in-app chip.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Lazy-list keys must be unique, so chip names must be distinct. A null name
                    // marks the all-categories chip: it is keyed "__all__" and is selected when
                    // s.category is null. Its automation id uses "All", and spaces are stripped
                    // from other names, so "Hot Drinks" becomes menuChip-HotDrinks.
                    items(
                        s.chips.size,
                        key = ChipKeyAt({ it.name ?: "__all__" }, s.chips),
                        contentType = ChipContentTypeAt(ChipNullKey(), s.chips),
                    ) { index -> MenuChipItem(s.chips, index, vm, state) }
                    // In-app-only filter chip.
                    if (s.inAppCount > 0) {
                        // This fixed key sits beside the chip-name keys, so no category may be
                        // named "__inapp__" or "__all__".
                        item(key = "__inapp__") {
                            // The chip's selection reflects s.inAppOnly, and a tap only calls
                            // vm.onToggleInApp. The label formats the current inAppCount into the
                            // string resource.
                            FilterChip(
                                selected = s.inAppOnly,
                                onClick = remember(vm) { OnInAppOnlyCallback(vm) },
                                label = {
                                    Text(
                                        stringResource(R.string.lm_chip_in_app, s.inAppCount),
                                        fontWeight = FontWeight.Bold,
                                    )
                                },
                                modifier = Modifier
                                    .heightIn(min = 40.dp)
                                    .automationId("menuChip-InApp"),
                                shape = CircleShape,
                            )
                        }
                    }
                }
            }
        }

        // The browsable menu grid.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The branches are checked in order. total == 0 wins, so an empty menu shows the empty
            // state whatever the query. Otherwise an empty visible list means the filters excluded
            // everything, and the message quotes the trimmed query, so "  soup " is shown as
            // "soup".
            when {
                s.total == 0 -> EmptyMenu(Modifier.align(Alignment.Center))
                s.visible.isEmpty() -> Text(
                    stringResource(
                        lmText(com.garnevel.core.litemenu.R.string.lm_no_match, com.garnevel.core.litemenu.R.string.lmi_no_match),
                        s.query.trim(),
                    ),
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                else -> {
                    // Online client for the dish cards below.
                    ProvideLiteOnlineClient(
                        connection?.baseUrl,
                        { connection?.token ?: "" },
                    ) {
                        // Adaptive(150.dp) fits as many columns of at least 150dp as the width
                        // allows. Example: a 360dp width minus 32dp padding leaves 328dp. Two
                        // columns need 310dp including the 10dp gap, three need 470dp, so two
                        // columns of about 159dp are drawn. The token is passed to the online
                        // client as a lambda, so it is read when used.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(150.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying by productId keeps each card's identity while filtering
                            // reorders or removes items. Both map lookups may return null, and
                            // gate.leftToday turns them into left.
                            MenuGridItemContent(s.visible, gate, state, connection) { onEdit(it.productId) }
                        }
                    }
                }
            }
        }

        // Sticky bottom "Add a dish".
        Button(
            onClick = { addSheetOpen = true },
            modifier = Modifier.fillMaxWidth().padding(16.dp).height(56.dp).automationId("btnItemsAdd"),
            shape = RoundedCornerShape(16.dp),
            content = `ComposableSingletons$MenuScreenKt`.addNewDishesButtonContent,
        )
        // Add-dishes bottom sheet; scanning closes it and hands off to onScanNew.
        if (addSheetOpen) {
            // Because this remember sits inside the if, a fresh add model is made each time the
            // sheet opens and is dropped when it closes. addSheetOpen is saveable but addModel is
            // not, so recreating the screen with the sheet open starts a new model.
            val addModel = remember { vm.newAddDishes() }
            // skipPartiallyExpanded opens the sheet straight to full height. Dismissing clears
            // addSheetOpen, which restarts the LaunchedEffect keyed on it and calls
            // vm.refreshOnline.
            ModalBottomSheet(
                onDismissRequest = { addSheetOpen = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                // onOpenScan clears the flag before calling onScanNew, so the sheet is already
                // closing and the online refresh is already triggered when the scan flow takes
                // over.
                AddDishesSheet(
                    model = addModel,
                    onOpenScan = {
                        addSheetOpen = false
                        onScanNew()
                    },
                    onClose = { addSheetOpen = false },
                )
            }
        }
    }
}

/** One dish tile. Tap runs [onClick]; long-press runs the handler from [LocalTileLongClick]. */
@Composable
internal fun DishCard(
    product: Product,
    connection: LiteMenuConnection?,
    inApp: Boolean,
    counterOnly: Boolean,
    checkPrice: Boolean,
    soldOut: Boolean = false,
    leftToday: Int? = null,
    onClick: () -> Unit,
) {
    // A dish that can't be sold is drawn muted with an OFF tag.
    val muted = !product.canSell
    // Long-press runs whatever handler LocalTileLongClick provides at this point in the tree,
    // while tap runs onClick. The automation id carries the productId, so every card's id is
    // unique.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = LocalTileLongClick.current, onClick = onClick)
            .automationId("itemRow-${product.productId}"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        // The Box stacks badges over the photo by corner. The in-app or counter-only badge sits
        // top-start, price-check top-end, and stock bottom-end. The OFF tag takes the Box's
        // default top-start position.
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Box {
                // Dish photo, muted when the dish can't be sold.
                DishPicture(
                    product.name,
                    product.category,
                    product.imageStoreId,
                    connection,
                    Modifier.fillMaxWidth().aspectRatio(1.6f)
                        .clip(RoundedCornerShape(12.dp)),
                    muted,
                )
                // In-app marker, else the counter-only marker.
                if (!muted && inApp) {
                    // In-app takes precedence over counter-only, so a dish that is both shows only
                    // the in-app badge.
                    CornerBadge(
                        text = stringResource(R.string.lm_badge_app),
                        ground = Color(0xFFD1361F),
                        modifier = Modifier.align(Alignment.TopStart),
                    )
                } else if (!muted && counterOnly) {
                    CornerBadge(
                        text = stringResource(R.string.lm_counter_only),
                        ground = Color(0xFF525D6E),
                        modifier = Modifier.align(Alignment.TopStart),
                    )
                }
                // Price-check marker.
                if (checkPrice) {
                    CornerBadge(
                        text = stringResource(R.string.lm_check_price),
                        ground = Color(0xFFB26A00),
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
                // Sold out beats "N left today".
                if (soldOut) {
                    // The else branch keeps the two stock badges exclusive. leftToday is checked
                    // for > 0 again here, so a direct caller passing 0 shows nothing.
                    CornerBadge(
                        text = stringResource(
                            lmText(
                                com.garnevel.core.litemenu.R.string.lm_badge_sold_out,
                                com.garnevel.core.litemenu.R.string.lmi_badge_sold_out,
                            ),
                        ),
                        ground = Color(0xFFD1361F),
                        modifier = Modifier.align(Alignment.BottomEnd)
                            .automationId("itemSoldOut-" + product.productId),
                    )
                } else if (leftToday != null && leftToday > 0) {
                    CornerBadge(
                        text = stringResource(R.string.lm_badge_left, leftToday),
                        ground = Color(0xFFB26A00),
                        modifier = Modifier.align(Alignment.BottomEnd)
                            .automationId("itemLeft-" + product.productId),
                    )
                }
                // The OFF tag has no align modifier and sits top-start. Both top-start badges
                // require !muted, and checkPrice requires canSell, so a muted card can only add
                // the bottom stock badges beside it.
                if (muted) {
                    Text(
                        stringResource(R.string.lm_badge_off),
                        modifier = Modifier.padding(6.dp)
                            .background(Color(0xFF525D6E), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Long names are cut at two lines with an ellipsis.
            Text(
                product.name,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            // product.selling goes to MoneyText unchanged, and formatting is left to that
            // component.
            MoneyText(
                product.selling,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/** Empty-menu state: a drawn dish with a title and a short body. */
@Composable
private fun EmptyMenu(modifier: Modifier) {
    // The caller's modifier comes first, so the centring alignment applies to the outer bounds and
    // the 32dp padding is inside them.
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(140.dp).clip(RoundedCornerShape(28.dp)).background(Color(0xFFDCE7FB)),
            contentAlignment = Alignment.Center,
        ) {
            // The drawing is fixed at 110 by 90dp inside a 140dp tile, leaving a margin around it.
            DishDrawing(DishKind.Rice, Modifier.size(110.dp, 90.dp))
        }
        Text(
            stringResource(
                lmText(com.garnevel.core.litemenu.R.string.lm_empty_title, com.garnevel.core.litemenu.R.string.lmi_empty_title),
            ),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(
                lmText(com.garnevel.core.litemenu.R.string.lm_empty_body, com.garnevel.core.litemenu.R.string.lmi_empty_body),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Currency pill — a read-only indicator of the current currency symbol.
@Composable
fun CurrencyChip() {
    // The symbol comes from the nearest LocalCurrencySymbol provider.
    val symbol = LocalCurrencySymbol.current
    // Only two exact symbol strings get a spoken currency name; any other symbol maps to null and
    // is shown alone.
    val hint = when (symbol) {
        "RM" -> stringResource(com.garnevel.core.litemenu.R.string.lm_currency_ringgit)
        "\u0e3f" -> stringResource(com.garnevel.core.litemenu.R.string.lm_currency_baht)
        else -> null
    }
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.automationId("menuCurrency"),
    ) {
        // listOfNotNull drops a null hint, so "RM" renders as "RM" plus the ringgit name, while
        // other symbols render alone with no trailing space.
        Text(
            listOfNotNull(symbol, hint).joinToString(" "),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** An info button that toggles a dialog showing [text]. */
@Composable
fun HintButton(text: String) {
    // Plain remember, so an open dialog is closed again if the screen is recreated.
    var showHint by remember { mutableStateOf(false) }
    // The button flips the flag, and both the dialog's dismiss and its confirm button set it to
    // false.
    IconButton(onClick = { showHint = !showHint }, content = `ComposableSingletons$MenuScreenKt`.moreInfoIcon)
    if (showHint) {
        AlertDialog(
            onDismissRequest = { showHint = false },
            confirmButton = { TextButton(onClick = { showHint = false }, content = `ComposableSingletons$MenuScreenKt`.okText) },
            text = { Text(text, style = MaterialTheme.typography.bodyLarge) },
        )
    }
}

/** A soft corner marker for a grid/list item. */
@Composable
private fun CornerBadge(text: String, ground: Color, modifier: Modifier) {
    // Modifier order matters. The caller's alignment goes on the outer node, then 6dp of unpainted
    // margin from the corner, then the pill background, then 8 by 3dp of inner padding around the
    // text. Swapping the first padding and the background would paint the pill into the margin.
    Text(
        text,
        modifier = modifier.padding(6.dp)
            .background(ground, CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Shared choices editor for [host]: loads on mount, shows a status face while
 * loading or when a load failed with nothing to show, then the full flow.
 */
@Composable
fun SharedChoicesCounter(
    host: LiteMenuHost,
    onClose: () -> Unit,
    start: SharedStart = SharedStart.List,
) {
    // Remembered without keys, so one model serves this composition and a later change of host
    // does not replace it.
    val model = remember { SharedChoicesModel(host) }
    // Load once on mount.
    LaunchedEffect(Unit) { model.load() }
    val s by model.state.collectAsStateWithLifecycle()

    // Error copy for the status face and the flow's busy message.
    val statusText = s.error?.let {
        // A when over every SharedChoicesError case. Failed and NotSetUp share the same message,
        // and a null error leaves statusText null.
        when (it) {
            SharedChoicesError.Offline -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_offline)
            SharedChoicesError.Load -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_load)
            SharedChoicesError.Failed, SharedChoicesError.NotSetUp -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_failed)
            SharedChoicesError.NameTaken -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_name_taken)
            SharedChoicesError.TooMany -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_too_many)
            SharedChoicesError.Invalid -> stringResource(com.garnevel.core.litechoices.R.string.lsc_err_invalid)
        }
    }
    // The status face covers loading, or an error with neither groups nor dishes loaded. An error
    // that arrives after data exists falls through to the flow, which shows it as busyMessage.
    if (s.loading || (s.error != null && s.groups.isEmpty() && s.dishes.isEmpty())) {
        // Back closes the counter while the status face is showing.
        BackHandler(onBack = onClose)
        // While this face is shown, system back runs onClose, and the return below keeps
        // SharedChoicesFlow out of composition.
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null statusText while loading shows the loading text. If an error is still set,
            // its message is shown instead.
            Text(
                statusText ?: stringResource(com.garnevel.core.litechoices.R.string.lsc_loading),
                modifier = Modifier.automationId("sharedChoicesStatus"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Retry and Back appear only once loading has stopped. Retry calls model.load again,
            // which can bring back the loading face.
            if (!s.loading) {
                Button(
                    onClick = model::load,
                    modifier = Modifier.automationId("btnSharedChoicesRetry"),
                    content = `ComposableSingletons$MenuScreenKt`.tryAgainText,
                )
                TextButton(onClick = onClose, content = `ComposableSingletons$MenuScreenKt`.backText)
            }
        }
        // Returning here means SharedChoicesFlow is not composed until loading ends with data, or
        // with no error.
        return
    }

    // The flow gets model methods as its callbacks. newGroupId yields "new-" plus a random UUID
    // for groups created in the flow. statusText doubles as the busy message, and onBusyConsumed
    // calls model.dismissError to clear it.
    SharedChoicesFlow(
        groups = s.groups,
        dishes = s.dishes,
        // Case-insensitive match on the coffee mode id.
        drinks = host.modeId.equals("coffee", ignoreCase = true),
        onSave = model::save,
        onRemove = model::remove,
        onExit = onClose,
        newKey = { "new-" + UUID.randomUUID() },
        start = start,
        busy = s.busy,
        errorText = statusText,
        onErrorShown = model::dismissError,
    )
}
