/*
 * Builds the Lite counter's navigation: AppNav owns the route graph, and CounterTabBar draws the
 * bottom tabs from the back stack of the same controller. AppNav first hooks the payments and
 * online-shop openers on `container.liteOrders` to this controller. It then watches the current
 * route and sends any till-bound screen back to the cashier PIN while the till is a placeholder.
 * On a provisioned start it also clears the pending sign-up and may show the legacy owner link
 * prompt. Most destinations take their view models from `container`, and on finishing they pop
 * back to Tables or Pos rather than push new entries. Routes with arguments are built as strings
 * at the call site, so each string must match the pattern of its `composable` declaration.
 */
package com.garnevel.fullservice.lite.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import com.garnevel.core.litemenu.MenuScreen
import com.garnevel.core.litemove.LiteMove
import com.garnevel.core.litemove.MoveClient
import com.garnevel.core.litesignup.PrefsSignUpStore
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.nativeauth.LegacyOwnerLinkPrompt
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.nativeDevice
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.fullservice.lite.R
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.ui.cashier.CashierPinScreen
import com.garnevel.fullservice.lite.ui.checkout.CheckoutScreen
import com.garnevel.fullservice.lite.ui.itemmodify.ItemModifyScreen
import com.garnevel.fullservice.lite.ui.options.ProductOptionsScreen
import com.garnevel.fullservice.lite.ui.pos.PosScreen
import com.garnevel.fullservice.lite.ui.receipts.ReceiptListScreen
import com.garnevel.fullservice.lite.ui.refund.RefundScreen
import com.garnevel.fullservice.lite.ui.settings.SettingsScreen
import com.garnevel.fullservice.lite.ui.tables.TablesScreen
import com.garnevel.fullservice.lite.ui.till.LockTillScreen
import com.garnevel.fullservice.lite.ui.till.OpenTillScreen
import com.garnevel.fullservice.lite.ui.till.TillClosureScreen
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Root navigation. Starts at setup or, on a provisioned device, at the cashier PIN; from there
 * the Tables floor, where a table or a takeaway opens its order on the POS.
 */
@Composable
fun AppNav(
    container: AppContainer,
    startProvisioned: Boolean,
    handedSignUpPin: String? = null,
    nav: NavHostController = rememberNavController(),
) {
    // The openers capture this nav controller, so they are re-registered whenever nav changes;
    // the disposer stops liteOrders from navigating a controller that has left composition.
    DisposableEffect(nav) {
        // Both openers are plain `navigate` calls with no `popUpTo`, so the target is pushed above
        // whatever screen is current and Back returns there.
        container.liteOrders.paymentsOpener = { nav.navigate(Routes.Payments) }
        container.liteOrders.onlineShopOpener = { nav.navigate(Routes.OnlineShop) }
        OpenersDisposer(container)
    }
    // Reading this state recomposes AppNav on every navigation, and that is what gives the till
    // guard below its new route key.
    val backStack by nav.currentBackStackEntryAsState()
    // Till-bound routes without a real till go back to the cashier PIN.
    LaunchedEffect(backStack?.destination?.route) {
        // destination.route is the declared pattern, e.g. "refund/{receiptId}", so refund is
        // matched by prefix; before the first entry exists there is nothing to check.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        // Settings, Items, LockTill, Payments and the option and editor routes are not listed, so
        // they stay reachable without a real till. Refund is the only listed route that carries a
        // path argument.
        val tillBound = route == Routes.Tables || route == Routes.Pos || route == Routes.Checkout ||
            route == Routes.TillClosure || route == Routes.Receipts || route == Routes.OpenTill ||
            route.startsWith(Routes.Refund + "/")
        // The effect is keyed on the route pattern, so moving between two refund entries with
        // different ids does not rerun the check. Only a change of pattern reruns it.
        if (tillBound && container.currentTill.isPlaceholder()) {
            // popUpTo(0) inclusive empties the back stack, so Back cannot return to a till-bound
            // screen.
            nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
        }
    }
    // PIN handed over by a completed sign-up; entered once on the PIN screen.
    val signUpPin = remember { mutableStateOf(handedSignUpPin) }
    // Offer the shop share on the PIN screen only after a handed-over sign-up.
    val askShopPhoto = remember { mutableStateOf(handedSignUpPin != null) }
    val appContext = LocalContext.current.applicationContext
    // `startProvisioned` is a plain parameter, and both this branch and the start destination
    // below follow whatever value the caller passes.
    if (startProvisioned) {
        // A provisioned start no longer needs the pending sign-up.
        LaunchedEffect(Unit) { PrefsSignUpStore(appContext).clear() }
        // Prompt to link the legacy owner account of a provisioned device.
        val context = LocalContext.current
        // Remembered with no key, so credentials saved while AppNav stays composed are not picked
        // up here. With null credentials no link prompt is shown.
        val creds = remember { container.provisioningStore.credentials() }
        if (creds != null) {
            // A new client is built only when the server URL changes. The token is passed
            // separately on each recomposition.
            val client = remember(creds.baseUrl) {
                NativeAuthClient(server = creds.baseUrl, app = "lite", device = nativeDevice(context))
            }
            // Falls back to "MY" when the stored credentials carry no country.
            LegacyOwnerLinkPrompt(client, creds.token, creds.country ?: "MY")
        }
    }
    // Sign-up is never a start destination and is reached only by navigating to it.
    val start = if (startProvisioned) Routes.CashierPin else Routes.Provisioning
    NavHost(navController = nav, startDestination = start) {
        // Neither branch draws anything of its own. Each LaunchedEffect(Unit) runs once per entry
        // of this destination into composition.
        composable(Routes.SignUp) {
            // The sign-up flow belongs to the host's start screen; here it forwards to setup.
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartFirst(context) }
            } else {
                LaunchedEffect(Unit) {
                    // Clearing the whole stack means Back from setup cannot return to the sign-up
                    // route.
                    nav.navigate(Routes.Provisioning) { popUpTo(0) { inclusive = true } }
                }
            }
        }
        composable(Routes.Provisioning) {
            // Combined: the host handles setup, so Lite's own setup screen is skipped.
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartSecond(context) }
            } else {
                // Remembered per back-stack entry, so leaving Provisioning and coming back builds
                // a fresh setup view model.
                val viewModel = remember { container.setupViewModel() }
                // The State object itself goes to `navigateToCashierPinIfProvisioned`, while
                // `state` below is its delegated value used for rendering.
                val stateHolder = viewModel.state.collectAsStateWithLifecycle()
                val state by stateHolder
                // Reruns only when the provisioned flag changes, not on every state emission.
                LaunchedEffect(state.provisioned) {
                    navigateToCashierPinIfProvisioned(nav, viewModel, stateHolder)
                }
                SetupScreen(
                    brand = stringResource(R.string.setup_brand),
                    state = state,
                    vm = viewModel,
                    onSettings = { nav.navigate(Routes.Settings) },
                ) {
                    // The trailing slot of SetupScreen shows the language picker backed by the
                    // container's shared controller.
                    LanguagePicker(controller = container.languageController)
                }
            }
        }
        composable(Routes.CashierPin) {
            // Keyed on the flag, so once the cashier is verified the share is not offered again.
            val shareShopSource = remember(askShopPhoto.value) {
                // For example, after a handed-over sign-up the source is fetched once. When
                // `onVerified` sets the flag to false, the remember key changes and the value
                // becomes null.
                if (askShopPhoto.value) container.settingsViewModel.shareShopSource() else null
            }
            // `onVerified` pops CashierPin inclusively, so Back from Tables does not return to the
            // PIN pad.
            CashierPinScreen(
                container.cashierPinViewModel,
                onVerified = {
                    askShopPhoto.value = false
                    nav.navigate(Routes.Tables) { popUpTo(Routes.CashierPin) { inclusive = true } }
                },
                shareShopSource = shareShopSource,
                onTurnOnAppOrders = { container.liteOrders.openSettings() },
                onSettings = { nav.navigate(Routes.Settings) },
            )
            // Once the PIN is cleared this branch leaves composition, so it is entered once.
            val pin = signUpPin.value
            if (pin != null) {
                // Keyed on the PIN value. `enterSignUpPin` receives the holder as well, so it can
                // clear it.
                LaunchedEffect(pin) { enterSignUpPin(pin, container, signUpPin) }
            }
        }
        composable(Routes.Tables) {
            // Both open callbacks navigate to Pos only when the view model invokes them. An
            // unavailable takeaway reloads the takeaway list and stays on the floor.
            TablesScreen(
                vm = container.tablesViewModel,
                onOpenTable = { tableNo ->
                    container.posViewModel.openTable(tableNo) { nav.navigate(Routes.Pos) }
                },
                onOpenTakeaway = { table, session, name, label ->
                    container.posViewModel.openTakeaway(
                        table, session, name, label,
                        onOpened = { nav.navigate(Routes.Pos) },
                        onUnavailable = { container.tablesViewModel.loadTakeaway() },
                    )
                },
            ) {
                // The till number and cashier are read from `currentTill` at composition time. The
                // pending count is read through the supplied lambda.
                LiteCounterSync(
                    online = container.connectivityMonitor.online,
                    readPending = { pendingOutboxCount(container) },
                    tillNo = container.currentTill.no,
                    cashier = container.currentTill.cashier,
                    onSync = triggerDrainCallback(container),
                )
            }
        }
        composable(Routes.LiteMove) {
            // Keyed on the container, so the credentials are read once for this entry.
            val creds = remember(container) { container.provisioningStore.credentials() }
            // Combined builds and devices without credentials leave this route at once.
            if (LiteHost.combined || creds == null) {
                // Pops in an effect rather than during composition, and runs once for this entry.
                LaunchedEffect(Unit) { popBackStackFirst(nav) }
            } else {
                // Keyed on the container and server URL. The token lambda reads the store on every
                // call, while the base URL stays fixed for the remembered client.
                val client = remember(container, creds.baseUrl) {
                    // Re-read per call so the current token is used.
                    MoveClient(creds.baseUrl, { container.provisioningStore.credentials()?.token })
                }
                // The pending-sales reads and sends are passed as suspend-style lambdas that go
                // through the container helpers.
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    oldIcon = painterResource(R.drawable.ic_launcher_foreground),
                    api = client,
                    pendingSales = { pendingCountOnIo(container) },
                    sendPending = { sendQueuedOnIo(container) },
                    onBack = { nav.popBackStack() },
                    shopName = creds.storeName,
                    deviceName = creds.deviceName,
                )
            }
        }
        composable(Routes.Pos) {
            // Credentials are passed as a lambda, so the online client reads the store when it
            // needs them rather than at composition.
            ProvideLiteOnlineClient(credentials = { container.provisioningStore.credentials() }) {
                // The price gate for mode "fnb" saves and loads the set of products that are free
                // on purpose and saves new prices, all through container helpers.
                val priceGate = rememberLitePriceGate(
                    modeId = "fnb",
                    saveFree = { product -> freeOnPurpose(container, product) },
                    loadFree = { freeOnPurposeIds(container) },
                    savePrice = { product, price -> setProductPriceOf(container, product, price) },
                )
                // The currency symbol comes from the enclosing composition local, so the gate
                // shows the same symbol as the rest of the UI.
                ProvideLitePriceGate(priceGate, currencySymbol = LocalCurrencySymbol.current) {
                    // Each argument route below is built by hand. The choices route uses the
                    // literal "editChoices", which must match its `composable` pattern further
                    // down.
                    PosScreen(
                        vm = container.posViewModel,
                        onCheckout = { nav.navigate(Routes.Checkout) },
                        onParked = { nav.popBackStack(Routes.Tables, inclusive = false) },
                        onOpenSettings = { nav.navigate(Routes.Settings) },
                        onCloseTill = { nav.navigate(Routes.TillClosure) },
                        onLockTill = { nav.navigate(Routes.LockTill) },
                        onModifyItem = { lineId -> nav.navigate("${Routes.ItemModify}/$lineId") },
                        onProductOptions = { productId -> nav.navigate("${Routes.ProductOptions}/$productId") },
                        onEditChoices = { lineId -> nav.navigate("editChoices/$lineId") },
                        // An unknown barcode opens the editor for it with "add to order" armed.
                        onUnknownBarcode = { barcode ->
                            nav.navigate("${Routes.ProductEditor}?barcode=${Uri.encode(barcode)}&addToCart=true")
                        },
                    ) {
                        // The same counter sync strip as on Tables, but it uses the Long pending
                        // count and the action-style drain trigger.
                        LiteCounterSync(
                            online = container.connectivityMonitor.online,
                            readPending = { pendingCountLong(container) },
                            tillNo = container.currentTill.no,
                            cashier = container.currentTill.cashier,
                            onSync = triggerDrainAction(container),
                        )
                    }
                }
            }
        }
        composable(Routes.Checkout) {
            // Remembered with no key, so one checkout view model lives for this back-stack entry.
            val viewModel = remember { container.newCheckoutViewModel() }
            CheckoutScreen(
                viewModel,
                // A charged order frees its table, so the floor is next.
                onDone = { nav.popBackStack(Routes.Tables, inclusive = false) },
                onBack = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onOpenPayments = { nav.navigate(Routes.Payments) },
            )
        }
        // The closure callback replaces Tables and every route above it with CashierPin.
        composable(Routes.TillClosure) {
            val viewModel = remember { container.newTillClosureViewModel() }
            TillClosureScreen(viewModel) {
                // Removes the floor and everything above it, so Back cannot reach a sale.
                nav.navigate(Routes.CashierPin) { popUpTo(Routes.Tables) { inclusive = true } }
            }
        }
        // A refund route is built from `receipt.receiptId` and must match the `{receiptId}`
        // pattern below.
        composable(Routes.Receipts) {
            val viewModel = remember { container.newReceiptListViewModel() }
            ReceiptListScreen(
                viewModel,
                onBack = { nav.popBackStack() },
                onRefund = { receipt -> nav.navigate("${Routes.Refund}/${receipt.receiptId}") },
            )
        }
        composable("${Routes.Refund}/{receiptId}") { entry ->
            // An id that is missing or not a UUID renders nothing.
            val id = entry.arguments?.getString("receiptId")?.let {
                // `UUID.fromString` throws on malformed input, and runCatching turns that into
                // null so the early return applies.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            // Keyed on the id, so a different receipt on the same entry would build a new refund
            // view model.
            val viewModel = remember(id) { container.newRefundViewModel(id) }
            // A finished refund returns to the receipt list and keeps it on the stack.
            RefundScreen(viewModel) { nav.popBackStack(Routes.Receipts, inclusive = false) }
        }
        composable("${Routes.ItemModify}/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // Same parse as for refunds: a malformed line id draws nothing for this entry.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(lineId) { container.newItemModifyViewModel(lineId) }
            // Closing the modifier returns to Pos without removing it from the stack.
            ItemModifyScreen(viewModel) { nav.popBackStack(Routes.Pos, inclusive = false) }
        }
        // Re-open an existing cart line's choices for editing.
        composable("editChoices/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // There is no early return here, unlike the other UUID routes. A bad id falls
                // through to the branch that pops back.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            // The line is looked up on each composition of this entry, and a null id skips the
            // lookup.
            val line = lineId?.let { container.posViewModel.lineFor(it) }
            // `line != null` already implies a parsed id, but the explicit check lets the compiler
            // smart-cast `lineId` for the calls below.
            if (line != null && lineId != null) {
                val viewModel = remember(lineId) {
                    // Passing `editLineId` opens the options screen on that existing line rather
                    // than as a new add.
                    container.newProductOptionsViewModel(line.productId, editLineId = lineId)
                }
                ProductOptionsScreen(viewModel) {
                    // The pending choice edit is dropped before leaving.
                    container.posViewModel.cancelChoiceEdit()
                    nav.popBackStack(Routes.Pos, inclusive = false)
                }
            } else {
                // The line is no longer in the cart — go back to it.
                LaunchedEffect(Unit) { popBackStackSecond(nav) }
            }
        }
        composable("${Routes.ProductOptions}/{productId}") { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                // A malformed product id draws nothing, as on the other UUID routes.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            val viewModel = remember(productId) { container.newProductOptionsViewModel(productId) }
            ProductOptionsScreen(viewModel) { nav.popBackStack(Routes.Pos, inclusive = false) }
        }
        composable(Routes.LockTill) {
            // Locking has the same stack effect as closing the till: Tables and everything above
            // it are replaced by CashierPin.
            val viewModel = remember { container.newLockTillViewModel() }
            LockTillScreen(
                vm = viewModel,
                onLocked = { nav.navigate(Routes.CashierPin) { popUpTo(Routes.Tables) { inclusive = true } } },
                onCancel = { nav.popBackStack() },
            )
        }
        composable(Routes.OpenTill) {
            // On open the stack returns to the existing Tables entry, so the till guard then sees
            // a non-placeholder till, if the view model set one.
            val viewModel = remember { container.newOpenTillViewModel() }
            OpenTillScreen(
                vm = viewModel,
                onOpened = { nav.popBackStack(Routes.Tables, inclusive = false) },
                onCancel = { nav.popBackStack() },
            )
        }
        // `add` defaults to false, so plain `Routes.Items` from the tab bar also matches this
        // pattern. For example, "…?add=true" from the online shop gives add = true.
        composable(
            "${Routes.Items}?add={add}",
            arguments = listOf(navArgument("add") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            // ?add=true opens the menu straight into adding a dish.
            val add = entry.arguments?.getBoolean("add") ?: false
            // Not keyed on `add`, which is only read as the initial mode of the menu.
            val viewModel = remember { container.newMenuViewModel() }
            MenuScreen(
                vm = viewModel,
                onEdit = { id -> nav.navigate("${Routes.ProductEditor}?productId=$id") },
                onScanNew = { nav.navigate("${Routes.ProductEditor}?scan=true") },
                onBack = { nav.popBackStack() },
                startWithAdd = add,
            )
        }
        // All four query arguments are optional. For example, an unknown barcode from Pos sets
        // barcode and addToCart=true, editing from the menu sets only productId, and scanning a
        // new dish sets scan=true.
        composable(
            "${Routes.ProductEditor}?productId={productId}&barcode={barcode}&addToCart={addToCart}&scan={scan}",
            arguments = listOf(
                navArgument("productId") { nullable = true; defaultValue = null },
                navArgument("barcode") { nullable = true; defaultValue = null },
                navArgument("addToCart") { type = NavType.BoolType; defaultValue = false },
                navArgument("scan") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                // A malformed productId becomes null and is still handed to the view model. The
                // editor is not skipped for it.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            // Pos encodes the barcode with `Uri.encode`, and Navigation decodes the argument
            // before it is read here.
            val barcode = entry.arguments?.getString("barcode")
            val addToCart = entry.arguments?.getBoolean("addToCart") ?: false
            val scan = entry.arguments?.getBoolean("scan") ?: false
            // `addToCart` is passed in but is not part of the remember key.
            val viewModel = remember(productId, barcode, scan) {
                container.newDishEditorViewModel(productId, barcode, addToCart, scan)
            }
            // One connection per back-stack entry; none without credentials, and the editor
            // then closes.
            val connection = remember { container.liteMenuHost.connection() }
            if (connection == null) {
                LaunchedEffect(Unit) { nav.popBackStack() }
            } else {
                DishEditorScreen(viewModel = viewModel, connection = connection, onDone = { nav.popBackStack() })
            }
        }
        // `onClose` pops first and then refreshes orders on `container.scope`, which is not tied
        // to this destination's composition.
        composable(Routes.Payments) {
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = {
                    nav.popBackStack()
                    container.scope.launch { container.liteOrders.refresh() }
                },
            )
        }
        // Opens the payments host straight on the riders view.
        composable(Routes.Riders) {
            // Uses the same payments host with `riders = true`. Closing it does not refresh
            // orders.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
                riders = true,
            )
        }
        composable(Routes.Delivery) {
            // Closing delivery only pops and triggers no refresh.
            LiteDeliveryRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
            )
        }
        composable(Routes.OnlineShop) {
            // Collected so `phoneRinging` follows the `enabled` flag while this screen is shown.
            val orders by container.liteOrders.state.collectAsStateWithLifecycle()
            LiteOnlineShopRoute(
                provisioning = container.provisioningStore,
                onClose = { nav.popBackStack() },
                onAppOrders = { container.liteOrders.openSettings() },
                onPaymentQr = { nav.navigate(Routes.Payments) },
                onShare = { nav.popBackStack() },
                onAddDish = { nav.navigate("${Routes.Items}?add=true") },
                onEditPrice = { itemId -> nav.navigate("${Routes.ProductEditor}?productId=$itemId") },
                onMenu = { nav.navigate(Routes.Items) },
                phoneRinging = orders.enabled,
                onTurnRingingOn = { container.liteOrders.setEnabled(true) },
                // Renames the locally stored store, if known.
                updateLocalStoreName = { id, name ->
                    val store = container.storeInfoStore.byId(id)
                    if (store != null) container.storeInfoStore.upsert(store.copy(name = name))
                },
            )
        }
        composable(Routes.Settings) {
            // Read on each composition, so the extra rows follow pairing without being remembered.
            val paired = container.provisioningStore.isProvisioned()
            // Online shop, delivery and payment rows only on a provisioned device.
            val payments: List<LiteSettingsExtraRow> = if (!paired) {
                emptyList()
            } else {
                paymentsRows(
                    credentials = { container.provisioningStore.credentials() },
                    onPayments = { nav.navigate(Routes.Payments) },
                    onRiders = { nav.navigate(Routes.Riders) },
                )
            }
            // Online shop and delivery entries are passed as null when unpaired. Device reset
            // clears the whole stack down to Provisioning.
            SettingsScreen(
                vm = container.settingsViewModel,
                onBack = { nav.popBackStack() },
                onDeviceReset = { nav.navigate(Routes.Provisioning) { popUpTo(0) { inclusive = true } } },
                onManageItems = { nav.navigate(Routes.Items) },
                onOnlineShop = if (paired) ({ nav.navigate(Routes.OnlineShop) }) else null,
                onDelivery = if (paired) ({ nav.navigate(Routes.Delivery) }) else null,
                paymentsRows = payments,
            )
        }
    }
}

/**
 * The counter bottom tab bar, drawn by the host below the nav stack. Hidden on routes without a
 * tab ([counterTab] → null) and while the Tables floor is not on the back stack.
 */
@Composable
fun CounterTabBar(container: AppContainer, nav: NavHostController) {
    // Uses the same back-stack state source as AppNav, so the bar updates on every navigation.
    val backStack by nav.currentBackStackEntryAsState()
    // getBackStackEntry throws when the floor is not on the stack; that hides the bar.
    val tab = counterTab(backStack?.destination?.route)?.takeIf {
        // `getBackStackEntry` throws when no Tables entry exists. runCatching turns that into
        // isSuccess == false, which nulls the tab.
        runCatching { nav.getBackStackEntry(Routes.Tables) }.isSuccess
    }
    LiteFnbTabBar(
        hub = container.liteOrders,
        home = LiteTab.Tables,
        routeTab = tab,
        onNavigate = { target ->
            val route = when (target) {
                // Menu navigates to `Routes.Items` without a query, which relies on the `add`
                // default of false.
                LiteTab.Receipts -> Routes.Receipts
                LiteTab.Menu -> Routes.Items
                LiteTab.Settings -> Routes.Settings
                else -> null
            }
            if (route == null) {
                // Tables, and any tab without a route, returns to the floor.
                nav.popBackStack(Routes.Tables, inclusive = false)
            } else {
                // popUpTo keeps Tables and removes what is above it. launchSingleTop avoids a
                // duplicate when the chosen tab is already on top.
                nav.navigate(route) {
                    // The floor stays underneath, so tab switches do not pile up.
                    popUpTo(Routes.Tables) { inclusive = false }
                    launchSingleTop = true
                }
            }
        },
    )
}

/** Maps a route (query stripped) to its counter tab; null hides the bar. */
fun counterTab(route: String?): LiteTab? = when (route?.substringBefore('?')) {
    // The destination route is the declared pattern, so "…?add={add}" is cut at '?' and maps to
    // Menu. The ProductEditor pattern also has a query, but its base route is not listed, so it
    // maps to null.
    Routes.Tables -> LiteTab.Tables
    Routes.Receipts -> LiteTab.Receipts
    Routes.Items -> LiteTab.Menu
    Routes.Settings -> LiteTab.Settings
    else -> null
}
