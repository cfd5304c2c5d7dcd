/*
 * Builds the app's Compose navigation graph and the counter tab bar that sits under it. AppNav
 * maps each route string to a screen and its ViewModel, all taken from AppContainer, and starts at
 * "provisioning" or "cashierPin". A verified PIN leads to "pos", and most screens opened from
 * there return by popping back to "pos". A route guard sends till-bound routes back to the PIN
 * screen whenever currentTill is a placeholder. CounterTabBar reads the same back stack through
 * counterTab to pick the highlighted tab, and AppNav installs opener lambdas on
 * container.liteOrders that navigate this controller.
 */
package com.garnevel.coffee.lite.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garnevel.coffee.lite.R
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.coffee.lite.ui.cashier.CashierPinScreen
import com.garnevel.coffee.lite.ui.checkout.CheckoutScreen
import com.garnevel.coffee.lite.ui.itemmodify.ItemModifyScreen
import com.garnevel.coffee.lite.ui.options.ProductOptionsScreen
import com.garnevel.coffee.lite.ui.pos.PosScreen
import com.garnevel.coffee.lite.ui.receipts.ReceiptListScreen
import com.garnevel.coffee.lite.ui.refund.RefundScreen
import com.garnevel.coffee.lite.ui.settings.SettingsScreen
import com.garnevel.coffee.lite.ui.till.LockTillScreen
import com.garnevel.coffee.lite.ui.till.OpenTillScreen
import com.garnevel.coffee.lite.ui.till.TillClosureScreen
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.fnbui.LiteFnbTabBar
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.litehost.LiteDeliveryRoute
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LiteOnlineShopRoute
import com.garnevel.core.litehost.LitePaymentsRoute
import com.garnevel.core.litehost.ProvideLiteOnlineClient
import com.garnevel.core.litehost.ProvideLitePriceGate
import com.garnevel.core.litehost.paymentsRows
import com.garnevel.core.litehost.rememberLitePriceGate
import com.garnevel.core.litemenu.DishEditorScreen
import com.garnevel.core.litemenu.MenuScreen
import com.garnevel.core.litemove.LiteMove
import com.garnevel.core.litemove.LiteMoveReminder
import com.garnevel.core.litemove.MoveClient
import com.garnevel.core.litesignup.clearPendingSignUp
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.nativeauth.LegacyOwnerLinkPrompt
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.nativeDevice
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.setupui.SetupScreen
import java.util.UUID
import kotlinx.coroutines.launch

/** Root navigation. Starts at provisioning or, on a provisioned device, at the cashier PIN; from
 * there the POS and its screens. */
@Composable
fun AppNav(
    container: AppContainer,
    startProvisioned: Boolean,
    handedSignUpPin: String? = null,
    nav: NavHostController = rememberNavController(),
) {
    // Keyed on nav, so the payments and online-shop openers are installed again if a different
    // controller is passed. AppNavOnDispose(container) is returned as the DisposableEffectResult,
    // so its dispose runs when nav changes or AppNav leaves composition.
    DisposableEffect(nav) {
        container.liteOrders.paymentsOpener = { nav.navigate("payments") }
        container.liteOrders.onlineShopOpener = { nav.navigate("onlineShop") }
        AppNavOnDispose(container)
    }
    // The back-stack state changes on every navigation. That change restarts the guard below with
    // the new route.
    val backStack by nav.currentBackStackEntryAsState()
    // Till-bound routes without a real till go back to the cashier PIN.
    LaunchedEffect(backStack?.destination?.route) {
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        // The refund route is matched by prefix because its destination route is the pattern
        // "refund/{receiptId}". Other routes, such as itemModify, productOptions and settings, are
        // not in this check.
        val protectedRoute = route == "pos" || route == "checkout" || route == "tillClosure" ||
            route == "receipts" || route == "openTill" || route.startsWith("refund/")
        // Example: opening "receipts" while currentTill is a placeholder navigates to cashierPin.
        // popUpTo(0) inclusive clears the whole stack, so Back cannot reach the guarded screen
        // again.
        if (protectedRoute && container.currentTill.isPlaceholder()) {
            nav.navigate("cashierPin") { popUpTo(0) { inclusive = true } }
        }
    }
    // PIN handed over by a completed sign-up; consumed once on the PIN screen.
    val pendingPin = remember { mutableStateOf(handedSignUpPin) }
    // Offer the shop share on the PIN screen only after a handed-over sign-up.
    val askShopPhoto = remember { mutableStateOf(handedSignUpPin != null) }
    // clearPendingSignUp is given the application context rather than the composition's local
    // context.
    val appContext = LocalContext.current.applicationContext
    if (startProvisioned) {
        // LaunchedEffect(Unit) runs once while AppNav stays composed, not on every recomposition.
        LaunchedEffect(Unit) { clearPendingSignUp(appContext) }
    }
    if (startProvisioned) {
        // Prompt to link the legacy owner account for a provisioned device.
        val context = LocalContext.current
        // Credentials are read once and remembered. Null credentials skip the link prompt
        // entirely.
        val creds = remember { container.provisioningStore.credentials() }
        if (creds != null) {
            // The auth client is rebuilt only when the credentials' baseUrl changes.
            val client = remember(creds.baseUrl) {
                NativeAuthClient(server = creds.baseUrl, app = "lite", device = nativeDevice(context))
            }
            // "MY" is used as the country when the stored credentials carry none.
            LegacyOwnerLinkPrompt(client, creds.token, creds.country ?: "MY")
        }
    }
    // Provisioned devices skip setup and open on the cashier PIN screen.
    val start = if (startProvisioned) "cashierPin" else "provisioning"
    NavHost(navController = nav, startDestination = start) {
        composable("provisioning") {
            // Combined: the host handles setup, so Lite's own setup screen is skipped.
            if (LiteHost.combined) {
                val context = LocalContext.current
                // In combined builds this destination only opens the host's setup, once per entry
                // into composition, and renders nothing of its own.
                LaunchedEffect(Unit) {
                    LiteHost.openHostSetup(context)
                }
            } else {
                // The ViewModel is remembered inside the destination, so it lives as long as this
                // back-stack entry stays composed.
                val viewModel = remember { container.setupViewModel() }
                // The State holder is kept alongside the delegated value because
                // navigateToCashierPin takes the holder rather than a snapshot.
                val stateHolder = viewModel.state.collectAsStateWithLifecycle()
                val state by stateHolder
                // Keyed on state.provisioned, so it runs on first composition and again whenever
                // the flag changes.
                LaunchedEffect(state.provisioned) {
                    // Popping provisioning keeps Back from returning to setup.
                    navigateToCashierPin(nav, viewModel, stateHolder)
                }
                SetupScreen(
                    brand = stringResource(R.string.setup_brand),
                    state = state,
                    vm = viewModel,
                    onSettings = { nav.navigate("settings") },
                ) {
                    // Trailing content slot of SetupScreen, filled with the language picker.
                    LanguagePicker(controller = container.languageController)
                }
            }
        }
        composable("cashierPin") {
            // Taken directly from the container rather than remembered here.
            val viewModel = container.cashierPinViewModel
            // Recomputed only when askShopPhoto flips. After onVerified sets it to false, a later
            // visit to this destination gets null.
            val shareShopSource = remember(askShopPhoto.value) {
                if (askShopPhoto.value) container.settingsViewModel.shareShopSource() else null
            }
            // onVerified pops cashierPin inclusive while opening pos, so Back from the POS does
            // not land on the PIN screen.
            CashierPinScreen(
                viewModel,
                onVerified = {
                    askShopPhoto.value = false
                    nav.navigate("pos") { popUpTo("cashierPin") { inclusive = true } }
                },
                shareShopSource = shareShopSource,
                onTurnOnAppOrders = { container.liteOrders.openSettings() },
                onSettings = { nav.navigate("settings") },
            )
            // pendingPin is remembered at AppNav level, so it outlives this destination. Once it
            // becomes null the effect is no longer composed, and later visits cannot enter the PIN
            // again.
            val pin = pendingPin.value
            if (pin != null) {
                // Sign in once with the handed-over PIN, then clear it.
                LaunchedEffect(pin) {
                    // The MutableState itself is passed so the callee can clear it.
                    enterSignUpPin(pin, container, pendingPin)
                }
            }
        }
        composable("liteMove") {
            // Credentials are read once per container. The token lambda below reads them again on
            // every call.
            val creds = remember(container) { container.provisioningStore.credentials() }
            // Combined builds and devices without credentials have no move flow and leave this
            // route straight away.
            if (LiteHost.combined || creds == null) {
                LaunchedEffect(Unit) { navigateBackOnce(nav) }
            } else {
                val client = remember(container, creds.baseUrl) {
                    // checkNotNull throws IllegalStateException if the credentials read at call
                    // time are null.
                    MoveClient(creds.baseUrl, {
                        // Re-read per call so the current token is used.
                        checkNotNull(container.provisioningStore.credentials()).token
                    })
                }
                // pendingSales and sendPending are lambdas, so the counts and the queued-sales
                // send run only when LiteMove.Screen invokes them.
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    oldIcon = painterResource(R.drawable.ic_launcher_foreground),
                    api = client,
                    pendingSales = { loadPendingCount(container) },
                    sendPending = { AppNavSendQueuedOnIo(container) },
                    onBack = { navigateBack(nav) },
                    shopName = creds.storeName,
                    deviceName = creds.deviceName,
                )
            }
        }
        composable("pos") {
            // Fixed tenant id, passed to the price gate as its modeId.
            val tenantId = "coffee"
            // Credentials are supplied as a lambda, so they are read when the client needs them
            // rather than captured at this composition.
            ProvideLiteOnlineClient(credentials = { container.provisioningStore.credentials() }) {
                // The price gate's three callbacks persist "free on purpose" flags, read back the
                // ids of free products, and save edited prices, all through container helpers.
                val priceGate = rememberLitePriceGate(
                    modeId = tenantId,
                    saveFree = { product -> AppNavSetFreeOnPurpose(container, product) },
                    loadFree = { AppNavFreeOnPurposeIds(container) },
                    savePrice = { product, price -> AppNavSetProductPrice(container, product, price) },
                )
                // The currency symbol comes from the composition local that is current at this
                // point in the tree.
                ProvideLitePriceGate(priceGate, currencySymbol = LocalCurrencySymbol.current) {
                    // Line and product ids are put into routes as strings, which the receiving
                    // destinations parse back as UUIDs. A barcode goes through Uri.encode, so
                    // "A&B" becomes "A%26B" and cannot split the query string.
                    PosScreen(
                        viewModel = container.posViewModel,
                        onCheckout = { nav.navigate("checkout") },
                        onOpenSettings = { nav.navigate("settings") },
                        onCloseTill = { nav.navigate("tillClosure") },
                        onOpenReceipts = { nav.navigate("receipts") },
                        onModifyItem = { lineId -> nav.navigate("itemModify/$lineId") },
                        onAddItem = { productId -> nav.navigate("productOptions/$productId") },
                        onEditChoices = { lineId -> nav.navigate("editChoices/$lineId") },
                        onLockTill = { nav.navigate("lockTill") },
                        // An unknown barcode opens the editor for it with "add to order" armed.
                        onRequestBarcodeEntry = { barcode ->
                            nav.navigate("productEditor?barcode=${Uri.encode(barcode)}&addToCart=true")
                        },
                    ) {
                        // Till number and cashier are read from currentTill each time this content
                        // composes, and passed to LiteCounterSync as plain values.
                        val cashierId = container.currentTill.cashier
                        val tillNo = container.currentTill.no
                        LiteCounterSync(
                            online = container.connectivityMonitor.online,
                            readPending = { AppNavPendingCount(container) },
                            tillNo = tillNo,
                            cashier = cashierId,
                            onSync = { AppNavTriggerDrain(container) },
                        )
                    }
                }
            }
            // Lite Move invite, standalone builds only.
            if (!LiteHost.combined) {
                // launchSingleTop keeps repeated taps on the invite from stacking several liteMove
                // entries.
                LiteMoveInvite(onMove = { nav.navigate("liteMove") { launchSingleTop = true } })
            }
        }
        composable("checkout") {
            // Each checkout entry gets a fresh ViewModel, kept for that entry's lifetime.
            val viewModel = remember { container.newCheckoutViewModel() }
            // Both finishing and backing out pop to pos, leaving pos itself on the stack.
            CheckoutScreen(
                viewModel,
                onDone = { nav.popBackStack("pos", inclusive = false) },
                onBack = { nav.popBackStack("pos", inclusive = false) },
                onOpenPayments = { nav.navigate("payments") },
            )
        }
        composable("tillClosure") {
            val viewModel = remember { container.newTillClosureViewModel() }
            TillClosureScreen(viewModel) {
                // After closure, pos and everything above it are popped, so the closed till's POS
                // cannot be reached with Back.
                nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } }
            }
        }
        composable("receipts") {
            val viewModel = remember { container.newReceiptListViewModel() }
            // Choosing a receipt opens refund with that receipt's id in the route.
            ReceiptListScreen(
                viewModel,
                onBack = { nav.popBackStack() },
                onSelectReceipt = { receipt -> nav.navigate("refund/${receipt.receiptId}") },
            )
        }
        composable("refund/{receiptId}") { entry ->
            val id = entry.arguments?.getString("receiptId")?.let {
                // A missing or unparsable id makes runCatching yield null, and return@composable
                // then renders nothing. Example: "refund/abc" shows an empty destination.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(id) { container.newRefundViewModel(id) }
            // The refund screen's completion callback pops back to the receipt list, keeping that
            // list on the stack.
            RefundScreen(viewModel) { nav.popBackStack("receipts", inclusive = false) }
        }
        composable("itemModify/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // Same UUID parsing as refund: an invalid lineId renders nothing.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            // Keyed on lineId, so a different line gets a new ViewModel.
            val viewModel = remember(lineId) { container.newItemModifyViewModel(lineId) }
            ItemModifyScreen(viewModel) { nav.popBackStack("pos", inclusive = false) }
        }
        // Re-open an existing cart line's choices for editing.
        composable("editChoices/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            // Null when the id does not parse or when posViewModel has no line with that id.
            val line = lineId?.let { container.posViewModel.lineFor(it) }
            if (line != null && lineId != null) {
                // editLineId makes the options ViewModel work on the existing cart line rather
                // than create one.
                val viewModel = remember(lineId) {
                    container.newProductOptionsViewModel(line.productId, editLineId = lineId)
                }
                ProductOptionsScreen(viewModel) {
                    // The screen's finish callback calls cancelChoiceEdit before returning to pos.
                    container.posViewModel.cancelChoiceEdit()
                    nav.popBackStack("pos", inclusive = false)
                }
            } else {
                // The line is no longer in the cart — return to it.
                LaunchedEffect(Unit) {
                    // The pop runs once from an effect, not during composition.
                    nav.popBackStack("pos", inclusive = false)
                }
            }
        }
        composable("productOptions/{productId}") { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                // An invalid productId renders nothing, the same as refund.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(productId) { container.newProductOptionsViewModel(productId) }
            ProductOptionsScreen(viewModel) {
                nav.popBackStack("pos", inclusive = false)
            }
        }
        composable("lockTill") {
            val viewModel = remember { container.newLockTillViewModel() }
            // Locking returns to the cashier PIN with pos popped inclusive. Cancelling goes back
            // to the POS.
            LockTillScreen(
                vm = viewModel,
                onLocked = { nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } } },
                onCancel = { nav.popBackStack("pos", inclusive = false) },
            )
        }
        composable("openTill") {
            val viewModel = remember { container.newOpenTillViewModel() }
            // Both cancelling and opening a till return to pos.
            OpenTillScreen(
                vm = viewModel,
                onCancel = { nav.popBackStack("pos", inclusive = false) },
                onOpened = { nav.popBackStack("pos", inclusive = false) },
            )
        }
        // The add argument defaults to false, so the plain route "items", used by the tab bar and
        // onMenu, matches this destination.
        composable(
            "items?add={add}",
            arguments = listOf(navArgument("add") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            // ?add=true opens the menu list straight into adding a product.
            val add = entry.arguments?.getBoolean("add") ?: false
            // The menu ViewModel is remembered without keys, so it lasts for the whole back-stack
            // entry.
            val viewModel = remember { container.newMenuViewModel() }
            MenuScreen(
                vm = viewModel,
                onEdit = { id -> nav.navigate("productEditor?productId=$id") },
                // Adding a product starts with a scan.
                onScanNew = { nav.navigate("productEditor?scan=true") },
                onBack = { nav.popBackStack() },
                startWithAdd = add,
            )
        }
        // All four query arguments are optional. Callers use "?productId=…", "?scan=true" and
        // "?barcode=…&addToCart=true".
        composable(
            "productEditor?productId={productId}&barcode={barcode}&addToCart={addToCart}&scan={scan}",
            arguments = listOf(
                navArgument("productId") { nullable = true; defaultValue = null },
                navArgument("barcode") { nullable = true; defaultValue = null },
                navArgument("addToCart") { type = NavType.BoolType; defaultValue = false },
                navArgument("scan") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                // An unparsable productId becomes null here instead of leaving the route.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            val barcode = entry.arguments?.getString("barcode")
            val addToCart = entry.arguments?.getBoolean("addToCart") ?: false
            val scan = entry.arguments?.getBoolean("scan") ?: false
            // The ViewModel is recreated only when productId, barcode or scan changes. addToCart
            // is read but is not a key.
            val viewModel = remember(productId, barcode, scan) {
                container.newDishEditorViewModel(
                    productId = productId,
                    prefillBarcode = barcode,
                    addToCart = addToCart,
                    scan = scan,
                )
            }
            // One connection per back-stack entry, kept across recompositions; a device without
            // credentials has none and leaves the editor.
            val connection = remember { container.liteMenuHost.connection() }
            // With no connection, navigateBack runs once from an effect.
            if (connection == null) {
                LaunchedEffect(Unit) { navigateBack(nav) }
            } else {
                DishEditorScreen(
                    viewModel = viewModel,
                    connection = connection,
                    onDone = { nav.popBackStack() },
                )
            }
        }
        // onClose pops first, then refreshes liteOrders on container.scope. That scope is not tied
        // to this destination, so the refresh continues after it leaves.
        composable("payments") {
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = {
                    nav.popBackStack()
                    container.scope.launch { container.liteOrders.refresh() }
                },
            )
        }
        // Opens the payments host straight on the riders view.
        composable("riders") {
            // Same payments route with riders set, opened from the settings rows.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
                riders = true,
            )
        }
        composable("delivery") {
            LiteDeliveryRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
            )
        }
        composable("onlineShop") {
            // Collecting the orders state recomposes this destination when enabled changes, which
            // updates phoneRinging.
            val orders by container.liteOrders.state.collectAsStateWithLifecycle()
            val shopEnabled = orders.enabled
            LiteOnlineShopRoute(
                provisioning = container.provisioningStore,
                onClose = { nav.popBackStack() },
                onAppOrders = { container.liteOrders.openSettings() },
                onPaymentQr = { nav.navigate("payments") },
                onShare = { shopId -> nav.popBackStack() },
                onAddDish = { nav.navigate("items?add=true") },
                onEditPrice = { itemId -> nav.navigate("productEditor?productId=$itemId") },
                onMenu = { nav.navigate("items") },
                phoneRinging = shopEnabled,
                onTurnRingingOn = { container.liteOrders.setEnabled(true) },
                // Renames the locally stored store, if known.
                updateLocalStoreName = { id, name ->
                    val store = container.storeInfoStore.byId(id)
                    if (store != null) {
                        // copy keeps every other store field. An id with no local store changes
                        // nothing.
                        container.storeInfoStore.upsert(store.copy(name = name))
                    }
                },
            )
        }
        composable("settings") {
            // Shared ViewModel from the container; it is the same property the cashier PIN screen
            // reads for shareShopSource.
            val viewModel = container.settingsViewModel
            val paired = container.provisioningStore.isProvisioned()
            // Online Shop and Delivery rows only on a provisioned device.
            val onOnlineShop = if (paired) {
                { nav.navigate("onlineShop") }
            } else {
                null
            }
            val onDelivery = if (container.provisioningStore.isProvisioned()) {
                { nav.navigate("delivery") }
            } else {
                null
            }
            // Unprovisioned devices get no payments rows.
            val paymentsRows: List<LiteSettingsExtraRow> = if (!container.provisioningStore.isProvisioned()) {
                emptyList()
            } else {
                paymentsRows(
                    credentials = { container.provisioningStore.credentials() },
                    onPayments = { nav.navigate("payments") },
                    onRiders = { nav.navigate("riders") },
                )
            }
            // Device reset clears the whole stack and restarts at provisioning.
            SettingsScreen(
                vm = viewModel,
                onBack = { nav.popBackStack() },
                onDeviceReset = {
                    nav.navigate("provisioning") { popUpTo(0) { inclusive = true } }
                },
                onManageItems = { nav.navigate("items") },
                onOnlineShop = onOnlineShop,
                onDelivery = onDelivery,
                paymentsRows = paymentsRows,
            )
        }
    }
}

/** The counter bottom tab bar, rendered by the host below the nav stack. Hidden via [counterTab] →
 * null, or when "pos" is not on the back stack. */
@Composable
fun CounterTabBar(container: AppContainer, nav: NavHostController) {
    // The bar reads the same back-stack state as AppNav, so it recomposes on every navigation.
    val backStack by nav.currentBackStackEntryAsState()
    // getBackStackEntry throws when "pos" is not on the stack, and runCatching turns that into a
    // hidden bar. Example: settings opened from the setup screen has no pos below it, so the tab
    // becomes null.
    val tab = counterTab(backStack?.destination?.route)?.takeIf {
        runCatching { nav.getBackStackEntry("pos") }.isSuccess
    }
    // hub is given container.liteOrders, the same object AppNav installs its openers on.
    LiteFnbTabBar(
        hub = container.liteOrders,
        home = LiteTab.Sale,
        routeTab = tab,
        onNavigate = { target ->
            val route = when (target) {
                // Receipts, Menu and Settings map to routes. Every other tab, including Sale, maps
                // to null.
                LiteTab.Receipts -> "receipts"
                LiteTab.Menu -> "items"
                LiteTab.Settings -> "settings"
                else -> null
            }
            if (route == null) {
                // A null route means the Sale tab, which pops back to the POS.
                nav.popBackStack("pos", inclusive = false)
            } else {
                // Popping to pos non-inclusively and using launchSingleTop keeps at most one tab
                // screen above the POS. Example: Receipts then Menu leaves [pos, items].
                nav.navigate(route) {
                    popUpTo("pos") { inclusive = false }
                    launchSingleTop = true
                }
            }
        },
        showOnline = false,
    )
}

/** Maps a route (query stripped) to its counter tab; null hides the bar. */
fun counterTab(route: String?): LiteTab? = when (route?.substringBefore('?')) {
    "receipts" -> LiteTab.Receipts
    "pos" -> LiteTab.Sale
    "items" -> LiteTab.Menu
    "settings" -> LiteTab.Settings
    else -> null
}

/** Lite Move invite sheet shown on the POS of standalone builds; "later" hides it for a day. */
@Composable
private fun LiteMoveInvite(onMove: () -> Unit) {
    val context = LocalContext.current
    // The reminder is remembered so it is created once per composition of the POS.
    val reminder = remember { LiteMoveReminder(context) }
    // shouldShow is read once. After that the local flag controls visibility, so "later" hides the
    // sheet immediately.
    var show by remember { mutableStateOf(reminder.shouldShow()) }
    // Returning early when hidden leaves nothing of the sheet in composition.
    if (!show) return
    LiteMove.Sheet(
        appName = stringResource(R.string.app_name),
        oldIcon = painterResource(R.drawable.ic_launcher_foreground),
        onMove = onMove,
        onLater = {
            reminder.remindTomorrow()
            show = false
        },
    )
}
