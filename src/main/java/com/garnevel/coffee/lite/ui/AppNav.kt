package com.garnevel.coffee.lite.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
    // The openers capture this nav controller, so they are re-registered whenever nav changes;
    // cleanup on dispose stops liteOrders from navigating a controller that has left composition.
    DisposableEffect(nav) {
        container.liteOrders.setPaymentsOpener { nav.navigate("payments") }
        container.liteOrders.setOnlineShopOpener { nav.navigate("onlineShop") }
        onDispose {
            container.liteOrders.cleanup()
        }
    }
    val backStack by nav.currentBackStackEntryAsState()
    // Till-bound routes without a real till go back to the cashier PIN.
    LaunchedEffect(backStack?.destination?.route) {
        // destination.route is the declared pattern, e.g. "refund/{receiptId}", not the filled-in
        // path, which is why refund is matched by prefix; before the first entry exists there is
        // nothing to check.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        val protectedRoute = route == "pos" || route == "checkout" || route == "tillClosure" ||
            route == "receipts" || route == "openTill" || route.startsWith("refund/")
        if (protectedRoute && container.currentTill.isPlaceholder) {
            // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to a
            // till-bound screen.
            nav.navigate("cashierPin") { popUpTo(0) { inclusive = true } }
        }
    }
    // PIN handed over by a completed sign-up; consumed once on the PIN screen.
    val pendingPin = remember { mutableStateOf(handedSignUpPin) }
    // Offer the shop share on the PIN screen only after a handed-over sign-up.
    val askShopPhoto = remember { mutableStateOf(handedSignUpPin != null) }
    val appContext = LocalContext.current.applicationContext
    if (startProvisioned) {
        // Runs once per entry into composition and only on a provisioned start.
        LaunchedEffect(Unit) { clearPendingSignUp(appContext) }
    }
    if (startProvisioned) {
        // Prompt to link the legacy owner account for a provisioned device.
        val context = LocalContext.current
        // Credentials are read once and remembered; later changes to the store are not picked up
        // here.
        val creds = remember { container.provisioningStore.credentials() }
        if (creds != null) {
            val client = remember(creds.baseUrl) {
                NativeAuthClient(baseUrl = creds.baseUrl, appId = "lite", device = nativeDevice(context))
            }
            // A missing country falls back to "MY".
            LegacyOwnerLinkPrompt(client, creds.token, creds.country ?: "MY")
        }
    }
    val start = if (startProvisioned) "cashierPin" else "provisioning"
    NavHost(navController = nav, startDestination = start) {
        composable("provisioning") {
            // Combined: the host handles setup, so Lite's own setup screen is skipped.
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) {
                    LiteHost.openHostSetup(context)
                }
            } else {
                val viewModel = remember { container.setupViewModel() }
                val state by viewModel.state.collectAsStateWithLifecycle()
                LaunchedEffect(state.provisioned) {
                    if (state.provisioned == true) {
                        // Compared with true so that a null or false value does nothing; popping
                        // provisioning keeps Back from returning to setup.
                        nav.navigate("cashierPin") { popUpTo("provisioning") { inclusive = true } }
                    }
                }
                SetupScreen(
                    appName = stringResource(R.string.setup_brand),
                    state = state,
                    viewModel = viewModel,
                    onOpenSettings = { nav.navigate("settings") },
                ) {
                    LanguagePicker(controller = container.languageController)
                }
            }
        }
        composable("cashierPin") {
            val viewModel = container.cashierPinViewModel
            // Keyed on the flag, so once onSaleReady clears it the source is recomputed to null
            // and the share is not offered again.
            val shareShopSource = remember(askShopPhoto.value) {
                if (askShopPhoto.value) container.settingsViewModel.shareShopSource() else null
            }
            CashierPinScreen(
                viewModel,
                onSaleReady = {
                    askShopPhoto.value = false
                    nav.navigate("pos") { popUpTo("cashierPin") { inclusive = true } }
                },
                shareShopSource = shareShopSource,
                onOpenMerchantSettings = { container.liteOrders.openSettings() },
                onOpenSettings = { nav.navigate("settings") },
            )
            // Once the PIN is cleared this branch drops out of composition, so submitPin runs at
            // most once per handed-over PIN.
            val pin = pendingPin.value
            if (pin != null) {
                // Sign in once with the handed-over PIN, then clear it.
                LaunchedEffect(pin) {
                    container.cashierPinViewModel.submitPin(pin)
                    pendingPin.value = null
                }
            }
        }
        composable("liteMove") {
            val creds = remember(container) { container.provisioningStore.credentials() }
            // Combined builds and devices without credentials leave this route at once.
            if (LiteHost.combined || creds == null) {
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                val client = remember(container, creds.baseUrl) {
                    MoveClient(creds.baseUrl) {
                        // Re-read per call so the current token is used.
                        checkNotNull(container.provisioningStore.credentials()).token
                    }
                }
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    logoPainter = painterResource(R.drawable.ic_launcher_foreground),
                    client = client,
                    onInviteReceived = { container.liteOrders.acceptMoveInvite() },
                    onInviteDismissed = { container.liteOrders.cancelMoveInvite() },
                    onBack = { nav.popBackStack() },
                    currentStoreName = creds.storeName,
                    currentDeviceName = creds.deviceName,
                )
            }
        }
        composable("pos") {
            // Fixed tenant id for this app's price gate.
            val tenantId = "coffee"
            ProvideLiteOnlineClient(credentialsProvider = { container.provisioningStore.credentials() }) {
                val priceGate = rememberLitePriceGate(
                    tenantId = tenantId,
                    verifyPin = { pin -> container.cashierPinViewModel.verifyOwnerPin(pin) },
                    hasOwnerPin = { container.cashierPinViewModel.hasOwnerPin() },
                    updatePrice = { productId, price -> container.posViewModel.updatePrice(productId, price) },
                )
                ProvideLitePriceGate(priceGate, currencySymbol = LocalCurrencySymbol.current) {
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
                        // Read at composition, so these follow the till that is current when the
                        // content recomposes.
                        val cashierId = container.currentTill.cashier
                        val tillNo = container.currentTill.no
                        LiteCounterSync(
                            online = container.connectivityMonitor.online,
                            reconcile = { container.syncCounter() },
                            tillNo = tillNo,
                            cashierId = cashierId,
                            onRefreshMenu = container::refreshMenu,
                        )
                    }
                }
            }
            // Lite Move invite, standalone builds only.
            if (!LiteHost.combined) {
                // launchSingleTop stops repeated taps from stacking several liteMove entries.
                LiteMoveInvite(onMove = { nav.navigate("liteMove") { launchSingleTop = true } })
            }
        }
        composable("checkout") {
            val viewModel = remember { container.newCheckoutViewModel() }
            CheckoutScreen(
                viewModel,
                onRequiredSettingsBack = { nav.popBackStack("pos", inclusive = false) },
                onBackToPos = { nav.popBackStack("pos", inclusive = false) },
                onViewRefundReceipt = { nav.navigate("payments") },
            )
        }
        composable("tillClosure") {
            val viewModel = remember { container.newTillClosureViewModel() }
            TillClosureScreen(viewModel) {
                // Removes pos and everything above it, so the PIN screen becomes the only entry
                // and Back cannot reach the sale.
                nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } }
            }
        }
        composable("receipts") {
            val viewModel = remember { container.newReceiptListViewModel() }
            ReceiptListScreen(
                viewModel,
                onBack = { nav.popBackStack() },
                onSelectReceipt = { receipt -> nav.navigate("refund/${receipt.receiptId}") },
            )
        }
        composable("refund/{receiptId}") { entry ->
            val id = entry.arguments?.getString("receiptId")?.let {
                // A missing id or one that is not a valid UUID makes this destination render
                // nothing.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(id) { container.newRefundViewModel(id) }
            RefundScreen(viewModel) { nav.popBackStack("receipts", inclusive = false) }
        }
        composable("itemModify/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(lineId) { container.newItemModifyViewModel(lineId) }
            ItemModifyScreen(viewModel) { nav.popBackStack("pos", inclusive = false) }
        }
        // Re-open an existing cart line's choices for editing.
        composable("editChoices/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // Unlike the other routes, a bad id does not return early; it falls through to the
                // branch that pops back to pos.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            val line = lineId?.let { container.posViewModel.lineFor(it) }
            // Checking lineId as well lets it be used below as a non-null UUID.
            if (line != null && lineId != null) {
                val viewModel = remember(lineId) {
                    container.newProductOptionsViewModel(line.productId, editingLineId = lineId)
                }
                ProductOptionsScreen(viewModel) {
                    // The pending choice edit is cancelled before leaving, so the line is not left
                    // in edit mode.
                    container.posViewModel.cancelChoiceEdit()
                    nav.popBackStack("pos", inclusive = false)
                }
            } else {
                // The line is no longer in the cart — return to it.
                LaunchedEffect(Unit) {
                    nav.popBackStack("pos", inclusive = false)
                }
            }
        }
        composable("productOptions/{productId}") { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(productId) { container.newProductOptionsViewModel(productId) }
            ProductOptionsScreen(viewModel) {
                nav.popBackStack("pos", inclusive = false)
            }
        }
        composable("lockTill") {
            val viewModel = remember { container.newLockTillViewModel() }
            LockTillScreen(
                viewModel = viewModel,
                onLocked = { nav.navigate("cashierPin") { popUpTo("pos") { inclusive = true } } },
                onBack = { nav.popBackStack("pos", inclusive = false) },
            )
        }
        composable("openTill") {
            val viewModel = remember { container.newOpenTillViewModel() }
            OpenTillScreen(
                viewModel = viewModel,
                onBack = { nav.popBackStack("pos", inclusive = false) },
                onOpened = { nav.popBackStack("pos", inclusive = false) },
            )
        }
        composable(
            "items?add={add}",
            arguments = listOf(navArgument("add") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            // ?add=true opens the menu list straight into adding a product.
            val add = entry.arguments?.getBoolean("add") ?: false
            // Not keyed on add, so the same view model serves both entry modes of this back-stack
            // entry.
            val viewModel = remember { container.newMenuViewModel() }
            MenuScreen(
                viewModel = viewModel,
                onEdit = { id -> nav.navigate("productEditor?productId=$id") },
                // Adding a product starts with a scan.
                onAddProduct = { nav.navigate("productEditor?scan=true") },
                onDone = { nav.popBackStack() },
                addProduct = add,
            )
        }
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
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            val barcode = entry.arguments?.getString("barcode")
            val addToCart = entry.arguments?.getBoolean("addToCart") ?: false
            val scan = entry.arguments?.getBoolean("scan") ?: false
            val viewModel = remember(productId, barcode, scan) {
                container.newDishEditorViewModel(
                    productId = productId,
                    newBarcode = barcode,
                    addToCartOnSave = addToCart,
                    autoScan = scan,
                )
            }
            // One connection per back-stack entry, kept across recompositions.
            val connection = remember { container.liteMenuHost.connection() }
            DishEditorScreen(
                viewModel = viewModel,
                connection = connection,
                onDone = { nav.popBackStack() },
            )
        }
        composable("payments") {
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onBack = {
                    nav.popBackStack()
                    container.scope.launch { container.liteOrders.refresh() }
                },
            )
        }
        // Opens the payments host straight on the riders view.
        composable("riders") {
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onBack = { nav.popBackStack() },
                openRiders = true,
            )
        }
        composable("delivery") {
            LiteDeliveryRoute(
                credentials = { container.provisioningStore.credentials() },
                onBack = { nav.popBackStack() },
            )
        }
        composable("onlineShop") {
            val orders by container.liteOrders.state.collectAsStateWithLifecycle()
            val shopEnabled = orders.enabled
            LiteOnlineShopRoute(
                credentials = container.provisioningStore,
                onBack = { nav.popBackStack() },
                openSettings = { container.liteOrders.openSettings() },
                openWallets = { nav.navigate("payments") },
                onDrillIn = { shopId -> nav.popBackStack() },
                onManageMenu = { nav.navigate("items?add=true") },
                onOpenItem = { itemId -> nav.navigate("productEditor?productId=$itemId") },
                onOpenMenu = { nav.navigate("items") },
                shopEnabled = shopEnabled,
                onEnableShop = { container.liteOrders.setEnabled(true) },
                // Renames the locally stored store, if known.
                onRenameStore = { id, name ->
                    val store = container.storeInfoStore.byId(id)
                    if (store != null) {
                        // copy keeps every other field of the stored record and replaces only the
                        // name.
                        container.storeInfoStore.upsert(store.copy(name = name))
                    }
                },
            )
        }
        composable("settings") {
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
            // Unprovisioned devices show no payment rows.
            val paymentsRows: List<LiteSettingsExtraRow> = if (!container.provisioningStore.isProvisioned()) {
                emptyList()
            } else {
                paymentsRows(
                    credentials = { container.provisioningStore.credentials() },
                    openPayments = { nav.navigate("payments") },
                    openRiders = { nav.navigate("riders") },
                )
            }
            SettingsScreen(
                viewModel = viewModel,
                onBack = { nav.popBackStack() },
                onResetProvisioning = {
                    nav.navigate("provisioning") { popUpTo(0) { inclusive = true } }
                },
                onViewMenu = { nav.navigate("items") },
                onOnlineShop = onOnlineShop,
                onDelivery = onDelivery,
                extraRows = paymentsRows,
            )
        }
    }
}

/** The counter bottom tab bar, rendered by the host below the nav stack. Hidden via [counterTab] →
 * null, or when "pos" is not on the back stack. */
@Composable
fun CounterTabBar(container: AppContainer, nav: NavHostController) {
    val backStack by nav.currentBackStackEntryAsState()
    // getBackStackEntry throws IllegalArgumentException when pos is not on the stack; runCatching
    // turns that into a hidden bar.
    val tab = counterTab(backStack?.destination?.route)?.takeIf {
        runCatching { nav.getBackStackEntry("pos") }.isSuccess
    }
    LiteFnbTabBar(
        assembly = container.liteOrders,
        placed = LiteTab.Sale,
        selected = tab,
        onSelect = { target ->
            val route = when (target) {
                LiteTab.Receipts -> "receipts"
                LiteTab.Menu -> "items"
                LiteTab.Settings -> "settings"
                else -> null
            }
            if (route == null) {
                // Sale, and any tab without a route, returns to the existing pos entry.
                nav.popBackStack("pos", inclusive = false)
            } else {
                nav.navigate(route) {
                    // Popping back to pos first keeps pos underneath and stops tab switches from
                    // piling up; launchSingleTop avoids a duplicate when the current tab is tapped
                    // again.
                    popUpTo("pos") { inclusive = false }
                    launchSingleTop = true
                }
            }
        },
        provisioned = container.provisioningStore.isProvisioned(),
        showOrders = false,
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

/** Lite Move invite sheet shown on the POS of standalone builds. */
@Composable
private fun LiteMoveInvite(onMove: () -> Unit) {
    // Dismissing the sheet triggers no extra action here.
    LiteMove.Sheet(
        appName = stringResource(R.string.app_name),
        logoPainter = painterResource(R.drawable.ic_launcher_foreground),
        onMove = onMove,
        onDismiss = {},
    )
}
