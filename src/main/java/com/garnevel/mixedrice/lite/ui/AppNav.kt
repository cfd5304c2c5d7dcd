/*
 * Builds the app's Compose navigation graph from one shared AppContainer. AppNav maps each string
 * route to a screen and its view model, and moves between routes with NavHostController calls
 * whose popUpTo options decide which entries stay on the back stack. A launch flag picks the start
 * route. A route-watching effect sends till-bound routes back to the PIN screen while the
 * container's till is a placeholder. Sign-up and the PIN screen share two remembered state
 * holders: the handed PIN and a from-sign-up flag. counterTab and CounterTabBar map the current
 * route onto the tab bar and turn tab taps back into navigation anchored on "pos".
 */
package com.garnevel.mixedrice.lite.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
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
import com.garnevel.core.litemenu.DishEditorViewModel
import com.garnevel.core.litemenu.MenuScreen
import com.garnevel.core.litemenu.MenuViewModel
import com.garnevel.core.litemove.LiteMove
import com.garnevel.core.litemove.LiteMoveReminder
import com.garnevel.core.litemove.MoveClient
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.LiteSignUpFlow
import com.garnevel.core.litesignup.clearPendingSignUp
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.nativeauth.LegacyOwnerLinkPrompt
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.nativeDevice
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.mixedrice.lite.AppConfig
import com.garnevel.mixedrice.lite.R
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.cashier.CashierPinScreen
import com.garnevel.mixedrice.lite.ui.checkout.CheckoutScreen
import com.garnevel.mixedrice.lite.ui.checkout.CheckoutViewModel
import com.garnevel.mixedrice.lite.ui.itemmodify.ItemModifyScreen
import com.garnevel.mixedrice.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.mixedrice.lite.ui.options.ProductOptionsScreen
import com.garnevel.mixedrice.lite.ui.options.ProductOptionsViewModel
import com.garnevel.mixedrice.lite.ui.pos.PosScreen
import com.garnevel.mixedrice.lite.ui.receipts.ReceiptListScreen
import com.garnevel.mixedrice.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.mixedrice.lite.ui.refund.RefundScreen
import com.garnevel.mixedrice.lite.ui.refund.RefundViewModel
import com.garnevel.mixedrice.lite.ui.settings.SettingsScreen
import com.garnevel.mixedrice.lite.ui.till.LockTillScreen
import com.garnevel.mixedrice.lite.ui.till.LockTillViewModel
import com.garnevel.mixedrice.lite.ui.till.OpenTillScreen
import com.garnevel.mixedrice.lite.ui.till.OpenTillViewModel
import com.garnevel.mixedrice.lite.ui.till.TillClosureScreen
import com.garnevel.mixedrice.lite.ui.till.TillClosureViewModel
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The top-level navigation graph for the app.
 *
 * A provisioned launch starts at "cashierPin"; otherwise the graph starts at "signUp".
 */
@Composable
fun AppNav(
    container: AppContainer,
    startProvisioned: Boolean,
    handedSignUpPin: String? = null,
    nav: NavHostController = rememberNavController(),
) {
    // Let the online-orders hub open the payments and online shop screens while this graph is shown.
    DisposableEffect(nav) {
        // Both openers capture this nav controller. Setting them inside an effect keyed on nav
        // means a new controller replaces them instead of leaving calls aimed at an old graph.
        container.liteOrders.paymentsOpener = { nav.navigate("payments") }
        container.liteOrders.onlineShopOpener = { nav.navigate("onlineShop") }
        // As the effect's last expression, this call supplies the DisposableEffectResult. Its
        // disposal runs when nav changes or AppNav leaves composition.
        LiteOrdersDisposable(container)
    }

    // Routes that need an unlocked cashier and till send a placeholder session back to the PIN screen.
    val backStackEntry by nav.currentBackStackEntryAsState()
    // The route here is the destination's pattern, not the filled-in path. A refund entry reports
    // "refund/{receiptId}", which is why the refund check below uses startsWith instead of
    // equality.
    val currentRoute = backStackEntry?.destination?.route
    // Keyed on the route string, so the check reruns on each move to a different destination, but
    // not on recomposition of the same one.
    LaunchedEffect(currentRoute) {
        // A null entry, such as before the graph has its first destination, skips the check.
        val route = backStackEntry?.destination?.route ?: return@LaunchedEffect
        // "items", "settings", "payments" and the other online routes are not listed, so they stay
        // reachable while the till is still a placeholder.
        val requiresCashierAndTill = route == "pos" ||
            route == "checkout" ||
            route == "tillClosure" ||
            route == "receipts" ||
            route == "openTill" ||
            route.startsWith("refund/")
        // Example: with a placeholder till, a deep move to "checkout" lands here with
        // requiresCashierAndTill true and is replaced by the PIN screen.
        if (requiresCashierAndTill && container.currentTill.isPlaceholder()) {
            // popUpTo(0) with inclusive drops every entry, so Back from the PIN screen cannot
            // reopen the guarded route.
            nav.navigate("cashierPin") { popUpTo(0) { inclusive = true } }
        }
    }

    // The PIN handed over by the sign-up flow, and whether the cashier PIN screen was reached from sign-up.
    val handedPin = remember { mutableStateOf(handedSignUpPin) }
    // True exactly when sign-up handed a PIN at launch. onPinEntered sets it again, and onVerified
    // clears it.
    val showCashierPin = remember { mutableStateOf(handedSignUpPin != null) }

    // The application context is used instead of the activity context, because the effect below
    // only needs storage that outlives the activity.
    val applicationContext = LocalContext.current.applicationContext

    // LaunchedEffect(Unit) runs once for each time AppNav enters composition, not on every
    // recomposition.
    if (startProvisioned) {
        // A provisioned launch no longer needs the pending sign-up marker.
        LaunchedEffect(Unit) { clearPendingSignUp(applicationContext) }
    }

    if (startProvisioned) {
        val context = LocalContext.current
        // Owner link prompt: shown only when already provisioned.
        val creds = remember { container.provisioningStore.credentials() }
        creds?.let { creds ->
            val client = remember(creds.baseUrl) {
                // The auth client is rebuilt only when the stored base URL changes. A missing
                // country falls back to "MY".
                NativeAuthClient(creds.baseUrl, "lite", nativeDevice(context))
            }
            LegacyOwnerLinkPrompt(
                client = client,
                token = creds.token,
                country = creds.country ?: "MY",
            )
        }
    }

    // Picks the start route from the launch flag.
    val startRoute = if (startProvisioned) "cashierPin" else "signUp"

    NavHost(navController = nav, startDestination = startRoute) {

        composable("signUp") {
            // In combined host mode this route draws nothing. The effect hands off once, and the
            // early return skips the sign-up flow.
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartFirst(context) }
                return@composable
            }
            LiteSignUpFlow(
                kind = LiteKind.MixedRice,
                defaultServerUrl = remember { container.provisioningStore.baseUrl() } ?: AppConfig.defaultServerUrl,
                setupViewModel = { container.setupViewModel() },
                onProvision = { nav.navigate("provisioning") },
                // Finishing sign-up hands the PIN to the cashier lock screen.
                onPinEntered = { pin ->
                    handedPin.value = pin
                    showCashierPin.value = true
                    nav.navigate("cashierPin") { popUpTo(0) { inclusive = true } }
                },
                localeSelector = { LanguagePicker(container.languageController) },
            )
        }

        // Also reached from settings via device reset, which clears the whole back stack first.
        composable("provisioning") {
            // In combined host mode provisioning is handed off the same way as sign-up, with
            // nothing drawn here.
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartSecond(context) }
                return@composable
            }
            // One setup view model per visit to this route, kept across recompositions but not
            // shared with the one LiteSignUpFlow builds.
            val setupViewModel = remember { container.setupViewModel() }
            // The raw State holder is kept alongside the delegated value, so the effect below can
            // read the latest state after it starts, not just the value captured at launch.
            val setupStateHolder = setupViewModel.state.collectAsStateWithLifecycle()
            val setupState by setupStateHolder
            // The effect runs again only when the flag changes, so the jump to the PIN screen
            // fires once per change; the PIN screen becomes the only entry, so Back does not
            // return to setup.
            LaunchedEffect(setupState.provisioned) {
                navigateToCashierPinIfProvisioned(nav, setupViewModel, setupStateHolder)
            }
            SetupScreen(
                brand = stringResource(R.string.setup_brand),
                state = setupState,
                vm = setupViewModel,
                onSettings = { nav.navigate("settings") },
                languagePicker = { LanguagePicker(container.languageController) },
            )
        }

        composable("cashierPin") {
            // The PIN screen reads the container's shared view model, so its state is the same
            // across visits.
            CashierPinScreen(
                vm = container.cashierPinViewModel,
                onVerified = {
                    showCashierPin.value = false
                    nav.navigate("pos") { popUpTo("cashierPin") { inclusive = true } }
                },
                // The share-this-shop panel is shown only when the lock screen was reached from sign-up.
                shareShopSource = remember(showCashierPin.value) {
                    // Keyed on the flag, so shareShopSource is called again only when the flag
                    // flips. Once onVerified clears it, later visits pass null.
                    if (showCashierPin.value) container.settingsViewModel.shareShopSource() else null
                },
                onTurnOnAppOrders = { container.liteOrders.openSettings() },
                onSettings = { nav.navigate("settings") },
            )
            // A null handed PIN, as on an ordinary provisioned launch, skips the effect. Keying on
            // the pin value restarts the effect only if a different PIN is handed.
            handedPin.value?.let { pin ->
                LaunchedEffect(pin) {
                    // Seeding runs before the clear, so the value stays in place until
                    // the PIN has been typed.
                    enterPin(pin, container, handedPin)
                }
            }
        }

        composable("liteMove") {
            // Credentials are remembered per container. Without them, or in combined host mode,
            // the screen is not shown and the route leaves once.
            val creds = remember(container) { container.provisioningStore.credentials() }
            if (!LiteHost.combined && creds != null) {
                val client = remember(container, creds.baseUrl) {
                    // The token lambda re-reads credentials on each call, so a rotated token is
                    // used. checkNotNull throws IllegalStateException if the credentials were
                    // removed after the client was built.
                    MoveClient(creds.baseUrl, token = { checkNotNull(container.provisioningStore.credentials()).token })
                }
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    oldIcon = painterResource(R.drawable.ic_launcher_foreground),
                    api = client,
                    pendingSales = { container.outboxQueueSizeOnIo() },
                    sendPending = { container.sendQueuedOnIo() },
                    onBack = { nav.popBackStack() },
                    shopName = creds.storeName,
                    deviceName = creds.deviceName,
                )
            } else {
                // Runs once, so a route that cannot render does not keep popping on recomposition.
                LaunchedEffect(Unit) { popBackFirst(nav) }
            }
        }

        composable("pos") {
            ProvideLiteOnlineClient(
                credentials = { container.provisioningStore.credentials() },
            ) {
                // The price gate is built from the container's free-product and price callbacks.
                // It is then provided, with the current currency symbol, to everything inside
                // PosScreen.
                val priceGate = rememberLitePriceGate(
                    "campur",
                    saveFree = { product -> container.freeProductOnPurpose(product) },
                    loadFree = { container.loadFreeOnPurposeIds() },
                    savePrice = { product, price -> container.changeProductPrice(product, price) },
                )
                ProvideLitePriceGate(priceGate, LocalCurrencySymbol.current) {
                    // PosScreen uses the container's shared view model, so the cart survives
                    // leaving and re-entering "pos".
                    PosScreen(
                        viewModel = container.posViewModel,
                        onCheckout = { nav.navigate("checkout") },
                        onOpenSettings = { nav.navigate("settings") },
                        onCloseTill = { nav.navigate("tillClosure") },
                        onOpenReceipts = { nav.navigate("receipts") },
                        onModifyLine = { lineId: UUID -> nav.navigate("itemModify/$lineId") },
                        onProductOptions = { productId: UUID -> nav.navigate("productOptions/$productId") },
                        onEditChoices = { lineId: UUID -> nav.navigate("editChoices/$lineId") },
                        onLockTill = { nav.navigate("lockTill") },
                        onUnknownBarcode = { code: String ->
                            nav.navigate("productEditor?barcode=" + Uri.encode(code) + "&addToCart=true")
                        },
                        counterSync = {
                            LiteCounterSync(
                                online = container.connectivityMonitor.online,
                                cashier = container.currentTill.cashier,
                                readPending = { container.pendingOutboxCount() },
                                tillNo = container.currentTill.no,
                                onSync = { container.drainOutbox() },
                            )
                        },
                    )
                }
            }
            // The invite is drawn after the sale screen, so it sits above it. launchSingleTop
            // stops repeated taps from stacking several "liteMove" entries.
            if (!LiteHost.combined) LiteMoveInvite(onMove = { nav.navigate("liteMove") { launchSingleTop = true } })
        }

        composable("checkout") {
            // A fresh checkout view model per entry, so a new checkout does not reuse a finished
            // one.
            val vm: CheckoutViewModel = remember { container.newCheckoutViewModel() }
            // Back and done both pop to "pos" and keep it, dropping any screens such as "payments"
            // opened above checkout.
            CheckoutScreen(
                vm = vm,
                onBack = { nav.popBackStack("pos", inclusive = false) },
                onDone = { nav.popBackStack("pos", inclusive = false) },
                onOpenPayments = { nav.navigate("payments") },
            )
        }

        composable("tillClosure") {
            val vm: TillClosureViewModel = remember { container.newTillClosureViewModel() }
            TillClosureScreen(
                vm = vm,
                onClosed = { nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } } },
            )
        }

        composable("receipts") {
            val vm: ReceiptListViewModel = remember { container.newReceiptListViewModel() }
            ReceiptListScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onRefund = { row: Receipt -> nav.navigate("refund/${row.receiptId}") },
            )
        }

        composable("refund/{receiptId}") { backStackEntry ->
            val receiptId = backStackEntry.arguments?.getString("receiptId")
                ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
                ?: return@composable // an unparsable id can't build a VM; ignore it (no crash, no navigation)
            val vm: RefundViewModel = remember(receiptId) { container.newRefundViewModel(receiptId) }
            // Pops to "receipts" and keeps it, so the list is shown again after the refund.
            RefundScreen(vm = vm, onDone = { nav.popBackStack("receipts", inclusive = false) })
        }

        composable("itemModify/{lineId}") { backStackEntry ->
            val lineId = backStackEntry.arguments?.getString("lineId")
                ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
                ?: return@composable // unparsable id: can't build the VM, ignore (no crash, no nav)
            val vm: ItemModifyViewModel = remember(lineId) { container.newItemModifyViewModel(lineId) }
            ItemModifyScreen(viewModel = vm, onDone = { nav.popBackStack("pos", inclusive = false) })
        }

        composable("editChoices/{lineId}") { backStackEntry ->
            // Edit the choices of an existing cart line: its productId comes from the cart.
            val lineId = backStackEntry.arguments?.getString("lineId")
                ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
            // The cart line comes from the shared POS view model. A bad id or a line no longer in
            // the cart leaves the route instead of drawing nothing.
            val line = lineId?.let { container.posViewModel.lineFor(it) }
            if (line != null && lineId != null) {
                val vm: ProductOptionsViewModel = remember(lineId) {
                    // Passing the line id as well as its product id is what makes this an edit.
                    // The "productOptions" route passes only the product id.
                    container.newProductOptionsViewModel(line.productId, lineId)
                }
                // Leaving the options screen cancels the pending choice edit.
                ProductOptionsScreen(vm = vm, onDone = {
                    container.posViewModel.cancelChoiceEdit()
                    nav.popBackStack("pos", inclusive = false)
                })
            } else {
                // Runs once, for the same reason as the liteMove fallback.
                LaunchedEffect(Unit) { popBackSecond(nav) }
            }
        }

        composable("productOptions/{productId}") { backStackEntry ->
            val productId = backStackEntry.arguments?.getString("productId")
                ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
                ?: return@composable // unparsable id: can't build the VM, ignore (no crash, no nav)
            // A new line: no cart line is being edited.
            val vm: ProductOptionsViewModel = remember(productId) { container.newProductOptionsViewModel(productId) }
            // Unlike the edit route, done here does not cancel a choice edit, since none was
            // started.
            ProductOptionsScreen(vm = vm, onDone = { nav.popBackStack("pos", inclusive = false) })
        }

        composable("lockTill") {
            val vm: LockTillViewModel = remember { container.newLockTillViewModel() }
            LockTillScreen(
                vm = vm,
                onLocked = { nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } } },
                onCancel = { nav.popBackStack("pos", inclusive = false) },
            )
        }

        composable("openTill") {
            val vm: OpenTillViewModel = remember { container.newOpenTillViewModel() }
            OpenTillScreen(
                vm = vm,
                onOpened = { nav.popBackStack("pos", inclusive = false) },
                onCancel = { nav.popBackStack("pos", inclusive = false) },
            )
        }

        // ?add=true opens the menu in pick-to-add mode.
        composable(
            route = "items?add={add}",
            arguments = listOf(
                navArgument("add") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { backStackEntry ->
            val pickToAdd = backStackEntry.arguments?.getBoolean("add") ?: false
            // No key, so the menu view model lives for this entry. Plain "items" leaves add at its
            // default and opens in normal mode.
            val vm: MenuViewModel = remember { container.newMenuViewModel() }
            MenuScreen(
                vm = vm,
                onEdit = { productId: UUID -> nav.navigate("productEditor?productId=$productId") },
                onScanNew = { nav.navigate("productEditor?scan=true") },
                onBack = { nav.popBackStack() },
                startWithAdd = pickToAdd,
            )
        }

        // No id -> add-product mode; id -> edit that product.
        composable(
            route = "productEditor?productId={productId}&barcode={barcode}&addToCart={addToCart}&scan={scan}",
            arguments = listOf(
                navArgument("productId") { nullable = true; defaultValue = null },
                navArgument("barcode") { nullable = true; defaultValue = null },
                navArgument("addToCart") { type = NavType.BoolType; defaultValue = false },
                navArgument("scan") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { backStackEntry ->
            val productId = backStackEntry.arguments?.getString("productId")
                ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
            val scannedBarcode = backStackEntry.arguments?.getString("barcode")
            // Example: the POS unknown-barcode route gives barcode set, addToCart true and scan
            // false. "productEditor?scan=true" gives productId and barcode null, addToCart false
            // and scan true.
            val addToCartAfterSave = backStackEntry.arguments?.getBoolean("addToCart") ?: false
            val barcodeTriggeredAdd = backStackEntry.arguments?.getBoolean("scan") ?: false
            val vm: DishEditorViewModel = remember(productId, scannedBarcode, barcodeTriggeredAdd) {
                container.newDishEditorViewModel(productId, scannedBarcode, addToCartAfterSave, barcodeTriggeredAdd)
            }
            // Read once per entry, so credentials added while the editor is open are not picked up
            // until the route is opened again.
            val connection = remember { container.liteMenuHost.connection() }
            // A device without credentials has no connection and leaves the editor.
            if (connection == null) {
                // Pops once, so the editor never draws without a connection.
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                DishEditorScreen(
                    viewModel = vm,
                    connection = connection,
                    onDone = { nav.popBackStack() },
                )
            }
        }

        composable("payments") {
            // Reached from settings, checkout, the online shop and the online-orders hub opener.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = {
                    nav.popBackStack()
                    container.scope.launch { container.liteOrders.refresh() }
                },
            )
        }

        composable("riders") {
            // The same payments route, switched to riders. Closing it does not refresh the orders
            // hub.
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
            // Collected with lifecycle awareness, so the ringing flag recomposes this route
            // whenever the hub's state changes.
            val enabled = container.liteOrders.state.collectAsStateWithLifecycle().value.enabled
            LiteOnlineShopRoute(
                provisioning = container.provisioningStore,
                onClose = { nav.popBackStack() },
                onAppOrders = { container.liteOrders.openSettings() },
                onPaymentQr = { nav.navigate("payments") },
                onShare = { _: String -> nav.popBackStack() },
                onAddDish = { nav.navigate("items?add=true") },
                onEditPrice = { editedId: String -> nav.navigate("productEditor?productId=$editedId") },
                onMenu = { nav.navigate("items") },
                phoneRinging = enabled,
                onTurnRingingOn = { container.liteOrders.setEnabled(true) },
                // Renames the local store record, if it exists.
                updateLocalStoreName = { id: UUID, name: String ->
                    val store = container.storeInfoStore.byId(id)
                    if (store != null) {
                        // copy keeps every other field and changes only the name. An unknown id
                        // changes nothing.
                        container.storeInfoStore.upsert(store.copy(name = name))
                    }
                },
            )
        }

        composable("settings") {
            // Settings uses the container's shared view model, so its state persists between
            // visits.
            SettingsScreen(
                vm = container.settingsViewModel,
                onBack = { nav.popBackStack() },
                onDeviceReset = {
                    nav.navigate("provisioning") { popUpTo(0) { inclusive = true } }
                },
                onManageItems = { nav.navigate("items") },
                onOnlineShop = if (container.provisioningStore.isProvisioned()) {
                    { nav.navigate("onlineShop") }
                } else {
                    null
                },
                onDelivery = if (container.provisioningStore.isProvisioned()) {
                    { nav.navigate("delivery") }
                } else {
                    null
                },
                paymentsRows = if (!container.provisioningStore.isProvisioned()) {
                    emptyList()
                } else {
                    paymentsRows(
                        credentials = { container.provisioningStore.credentials() },
                        onPayments = { nav.navigate("payments") },
                        onRiders = { nav.navigate("riders") },
                    )
                },
            )
        }
    }
}

/**
 * Shows the move sheet only while the reminder allows it.
 */
@Composable
private fun LiteMoveInvite(onMove: () -> Unit) {
    // "Later" hides the invite until tomorrow.
    val context = LocalContext.current
    val reminder = remember { LiteMoveReminder(context) }
    // Initialised once per composition entry. After Later, the sheet hides at once through this
    // flag, without asking the reminder again.
    var show by remember { mutableStateOf(reminder.shouldShow()) }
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

/** The counter tab for a route, ignoring its query part; null for routes without a tab. */
fun counterTab(route: String?): LiteTab? = when (route?.substringBefore('?')) {
    "receipts" -> LiteTab.Receipts
    "pos" -> LiteTab.Sale
    "items" -> LiteTab.Menu
    "settings" -> LiteTab.Settings
    else -> null
}

/**
 * Selects a tab from the current route and turns tab taps into navigation that keeps "pos" as the
 * base of the stack.
 */
@Composable
fun CounterTabBar(container: AppContainer, nav: NavHostController) {
    // Read as state, so the bar recomposes on every navigation.
    val backStackEntry by nav.currentBackStackEntryAsState()
    // A tab is only selected while "pos" is on the back stack.
    val selected = counterTab(backStackEntry?.destination?.route)
        ?.takeIf { runCatching { nav.getBackStackEntry("pos") }.isSuccess }
    // getBackStackEntry throws when "pos" is absent, and runCatching turns that into no selection.
    // For example, "settings" opened from provisioning before any sale highlights no tab.
    LiteFnbTabBar(
        hub = container.liteOrders,
        home = LiteTab.Sale,
        routeTab = selected,
        onNavigate = { target: LiteTab ->
            val route = when (target) {
                // Sale and any other tab map to null, which pops back to the sale screen.
                LiteTab.Receipts -> "receipts"
                LiteTab.Menu -> "items"
                LiteTab.Settings -> "settings"
                else -> null
            }
            if (route == null) {
                // Keeps "pos" and drops every screen above it.
                nav.popBackStack("pos", inclusive = false)
            } else {
                // Example: with "pos" then "receipts" on the stack, tapping Menu leaves "pos" then
                // "items". Tapping the tab already shown does not add a duplicate entry.
                nav.navigate(route) {
                    popUpTo("pos") { inclusive = false }
                    launchSingleTop = true
                }
            }
        },
        plateSale = true,
    )
}
