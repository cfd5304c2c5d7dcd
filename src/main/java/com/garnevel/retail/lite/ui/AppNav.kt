/*
 * Builds the counter's whole navigation graph as one NavHost, with each route creating its screen
 * and view model from the shared AppContainer, and adds private helpers for provisioning, PIN
 * entry, app orders and menu pricing. Screen callbacks drive the moves between routes: most go
 * forward with navigate, step back with navigateBack, or empty the back stack with popUpTo(0) when
 * the session changes (PIN verified after sign-up, till closed or locked, device reset). AppNav
 * itself holds the state that several routes share: the pending sign-up PIN, the QR-required
 * dialog flag, and the app-order state collected once for the banner, the online shop and the
 * order screens. A back-stack effect sends any till-bound route to the PIN screen whenever the
 * container's till is a placeholder.
 */
package com.garnevel.retail.lite.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.litehost.LiteDeliveryRoute
import com.garnevel.core.litehost.LiteOnlineShopRoute
import com.garnevel.core.litehost.LitePaymentsRoute
import com.garnevel.core.litehost.ProvideLiteOnlineClient
import com.garnevel.core.litehost.ProvideLitePriceGate
import com.garnevel.core.litehost.deliveryRows
import com.garnevel.core.litehost.onlineShopRows
import com.garnevel.core.litehost.paymentsRows
import com.garnevel.core.litehost.rememberLitePriceGate
import com.garnevel.core.litemenu.DishEditorScreen
import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.litemenu.MenuScreen
import com.garnevel.core.litesignup.LiteSignUpFlow
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.Product
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.core.setupui.SetupUiState
import com.garnevel.retail.lite.AppConfig
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.AppOrderStage
import com.garnevel.retail.lite.apporders.LiteAppOrderSave
import com.garnevel.retail.lite.apporders.ui.AppOrderAnswerScreen
import com.garnevel.retail.lite.apporders.ui.AppOrderBanner
import com.garnevel.retail.lite.apporders.ui.AppOrderDetailScreen
import com.garnevel.retail.lite.apporders.ui.AppOrdersScreen
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.host.LiteRouter
import com.garnevel.retail.lite.ui.cashier.CashierPinScreen
import com.garnevel.retail.lite.ui.cashier.CashierPinUiState
import com.garnevel.retail.lite.ui.checkout.CheckoutScreen
import com.garnevel.retail.lite.ui.itemmodify.ItemModifyScreen
import com.garnevel.retail.lite.ui.options.ProductOptionsScreen
import com.garnevel.retail.lite.ui.pos.PosScreen
import com.garnevel.retail.lite.ui.receipts.ReceiptListScreen
import com.garnevel.retail.lite.ui.refund.RefundScreen
import com.garnevel.retail.lite.ui.settings.SettingsScreen
import com.garnevel.retail.lite.ui.till.LockTillScreen
import com.garnevel.retail.lite.ui.till.OpenTillScreen
import com.garnevel.retail.lite.ui.till.TillClosureScreen
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Root navigation of the retail counter. A first run starts at sign-up (which also offers the
 * setup code); a provisioned device starts at the cashier PIN. A setup that provisions another
 * mode hands the store to that mode's activity ([handOff]); otherwise the PIN opens the till and
 * the register, and from there checkout, receipts and refunds, the till screens, items and
 * settings.
 */
@Composable
fun AppNav(
    container: AppContainer,
    startProvisioned: Boolean,
    nav: NavHostController = rememberNavController(),
) {
    // Passed to handOff, and from there to LiteRouter.handOver, as the Context that hands the
    // store to another mode.
    val activity = LocalContext.current
    // Observed as state so that the guard effect below restarts each time the current destination
    // changes.
    val backStack by nav.currentBackStackEntryAsState()
    // Till-bound routes without a real till go back to the cashier PIN.
    LaunchedEffect(backStack?.destination?.route) {
        // Before the first destination is set the entry is null, and the guard does nothing.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        // Refund routes carry a receipt id after a slash, so they match by prefix, while the
        // others compare whole route patterns. LockTill, ItemModify, ProductOptions and the
        // settings routes are not in this list, so they open without the till check.
        val tillBound = route == Routes.Pos || route == Routes.Checkout || route == Routes.TillClosure ||
            route == Routes.Receipts || route == Routes.OpenTill || route.startsWith(Routes.Refund + "/")
        // The till is read only when the route changes. A till that turns into a placeholder while
        // the same route stays open does not rerun this check.
        if (tillBound && container.currentTill.isPlaceholder()) {
            // popUpTo(0) inclusive empties the whole stack, so Back from the PIN screen cannot
            // return to the till-bound route.
            nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
        }
    }
    // The PIN a finished sign-up hands to the cashier lock; entered once, then cleared.
    val signUpPin = remember { mutableStateOf<String?>(null) }
    // A ringing switch the server refused for a missing payment QR.
    var qrRequired by remember { mutableStateOf(false) }
    // Collected once here and read by several destinations (banner, online shop, order list,
    // single order, order checkout), so they all see the same snapshot.
    val orders by container.appOrders.state.collectAsStateWithLifecycle()

    // A provisioned device starts at the PIN. It only reaches sign-up again through a device reset
    // in Settings.
    NavHost(navController = nav, startDestination = if (startProvisioned) Routes.CashierPin else Routes.SignUp) {
        composable(Routes.SignUp) {
            // onProvision opens the Provisioning route, which builds its own setup view model
            // there.
            LiteSignUpFlow(
                kind = null,
                defaultServerUrl = AppConfig.defaultServerUrl,
                setupViewModel = { container.setupViewModel() },
                onProvision = { nav.navigate(Routes.Provisioning) },
                onPinEntered = { pin ->
                    // A sign-up for another mode goes on in that mode with the PIN.
                    if (!handOff(container, activity, pin)) {
                        // The PIN is kept in AppNav-level state rather than in a route argument,
                        // so the CashierPin destination can type it in once it composes.
                        signUpPin.value = pin
                        // Emptying the stack removes sign-up, so Back from the PIN screen cannot
                        // reopen it.
                        nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
                    }
                },
                localeSelector = { LanguagePicker(container.languageController) },
            )
        }
        composable(Routes.Provisioning) {
            // remember keeps one view model while this destination stays composed. A new visit to
            // the route builds a new one.
            val vm = remember { container.setupViewModel() }
            val state = vm.state.collectAsStateWithLifecycle()
            // Keyed on the provisioned flag, so the helper runs at first composition (and returns
            // at once while false) and again when the flag becomes true. The State object is
            // passed rather than its value, so the helper reads the current value.
            LaunchedEffect(state.value.provisioned) { handleProvisioned(vm, container, activity, nav, state) }
            SetupScreen(
                brand = stringResource(R.string.setup_brand),
                state = state.value,
                vm = vm,
                onSettings = { nav.navigate(Routes.Settings) },
            ) { LanguagePicker(container.languageController) }
        }
        composable(Routes.CashierPin) {
            // cashierPinViewModel is a single container property, so the digits typed by enterPin
            // land in the same view model this screen shows. On success, popping CashierPin
            // inclusive makes Pos the bottom of the stack.
            CashierPinScreen(
                vm = container.cashierPinViewModel,
                onVerified = {
                    nav.navigate(Routes.Pos) { popUpTo(Routes.CashierPin) { inclusive = true } }
                },
                onSettings = { nav.navigate(Routes.Settings) },
            )
            // The effect exists only while a sign-up PIN is pending. enterPin clears the PIN at
            // its end, so the next recomposition drops the effect and the PIN is typed once.
            signUpPin.value?.let { pin -> LaunchedEffect(pin) { enterPin(pin, container, signUpPin) } }
        }
        composable(Routes.Pos) {
            // The credentials lambda reads the provisioning store on each call, not once when the
            // route opens.
            ProvideLiteOnlineClient(credentials = { container.provisioningStore.credentials() }) {
                // The gate saves and loads free-on-purpose products and prices through the helpers
                // at the end of this file, each of which uses the container's liteMenuHost.
                val gate = rememberLitePriceGate(
                    modeId = "retail",
                    saveFree = { product -> setFreeOnPurpose(container, product) },
                    loadFree = { freeOnPurposeIds(container) },
                    savePrice = { product, price -> updateProductPrice(container, product, price) },
                )
                ProvideLitePriceGate(gate, LocalCurrencySymbol.current) {
                    // Uri.encode in onRequestBarcodeEntry escapes the scanned code, so characters
                    // such as & or ? cannot break the editor's query. The trailing content is an
                    // overlay: Modifier.align(Alignment) is only available inside a BoxScope,
                    // which PosScreen provides.
                    PosScreen(
                        vm = container.posViewModel,
                        onCheckout = { nav.navigate(Routes.Checkout) },
                        onOpenSettings = { nav.navigate(Routes.Settings) },
                        onCloseTill = { nav.navigate(Routes.TillClosure) },
                        onLockTill = { nav.navigate(Routes.LockTill) },
                        onOpenReceipts = { nav.navigate(Routes.Receipts) },
                        onModifyItem = { lineId -> nav.navigate("${Routes.ItemModify}/$lineId") },
                        onAddItem = { productId -> nav.navigate("${Routes.ProductOptions}/$productId") },
                        onRequestBarcodeEntry = { code ->
                            nav.navigate("${Routes.ProductEditor}?barcode=${Uri.encode(code)}&addToCart=true")
                        },
                        syncLine = {
                            LiteCounterSync(
                                online = container.connectivityMonitor.online,
                                readPending = { container.pausePendingCount() },
                                tillNo = container.currentTill.no,
                                cashier = container.currentTill.cashier,
                                onSync = container.triggerDrainAction(),
                            )
                        },
                    ) {
                        // The banner reads orders.banner from the state collected at the top of
                        // AppNav. Opening an order goes to the AppOrder route with that order's
                        // id.
                        AppOrderBanner(
                            orders = orders.banner,
                            onOpen = { order -> nav.navigate("${Routes.AppOrder}/${order.orderRequestId}") },
                            onAfterThisSale = container.appOrders.afterThisSaleAction(),
                            modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
                        )
                    }
                }
            }
        }
        composable(Routes.Checkout) {
            // remember has no key, so each visit to Checkout gets a fresh checkout view model from
            // the container.
            val vm = remember { container.newCheckoutViewModel() }
            // onDone pops back to the existing Pos entry and keeps it, which drops Checkout and
            // anything above it.
            CheckoutScreen(
                vm,
                onDone = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onBack = { navigateBack(nav) },
                onOpenPayments = { nav.navigate(Routes.Payments) },
            )
        }
        composable(Routes.TillClosure) {
            val vm = remember { container.newTillClosureViewModel() }
            // A finished closure resets the stack to the PIN screen, the same way the till guard
            // above does.
            TillClosureScreen(vm) {
                nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
            }
        }
        composable(Routes.LockTill) {
            val vm = remember { container.newLockTillViewModel() }
            // Locking resets to the PIN screen. Cancelling only steps back one screen.
            LockTillScreen(
                vm,
                onLocked = { nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } } },
                onCancel = { navigateBack(nav) },
            )
        }
        composable(Routes.OpenTill) {
            val vm = remember { container.newOpenTillViewModel() }
            // popBackStack to Pos returns false and leaves the stack as it is when Pos is not on
            // the stack.
            OpenTillScreen(
                vm,
                onOpened = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onCancel = { navigateBack(nav) },
            )
        }
        composable(Routes.Receipts) {
            val vm = remember { container.newReceiptListViewModel() }
            ReceiptListScreen(
                vm,
                onBack = { navigateBack(nav) },
                onRefund = { receipt -> nav.navigate("${Routes.Refund}/${receipt.receiptId}") },
            )
        }
        // A receiptId that is missing or is not a UUID makes this destination draw nothing. It
        // stays on the stack until it is popped.
        composable("${Routes.Refund}/{receiptId}") { entry ->
            val id = entry.arguments?.getString("receiptId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return@composable
            // Keyed on the id, so another receipt gets a new refund view model.
            val vm = remember(id) { container.newRefundViewModel(id) }
            // A finished refund returns to the receipt list and keeps it.
            RefundScreen(vm) { nav.popBackStack(Routes.Receipts, inclusive = false) }
        }
        composable("${Routes.ItemModify}/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return@composable
            // Keyed on the line id, so each cart line gets its own modify view model.
            val vm = remember(lineId) { container.newItemModifyViewModel(lineId) }
            ItemModifyScreen(vm) { nav.popBackStack(Routes.Pos, inclusive = false) }
        }
        // editLineId is an optional query argument that is nullable and defaults to null, so the
        // register's plain add navigation, which leaves it out, still matches this pattern.
        composable(
            "${Routes.ProductOptions}/{productId}?editLineId={editLineId}",
            arguments = listOf(navArgument("editLineId") { nullable = true; defaultValue = null }),
        ) { entry ->
            val productId = entry.arguments?.getString("productId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return@composable
            // An editLineId that fails to parse becomes null and is handled as a new add, not an
            // edit.
            val editLineId = entry.arguments?.getString("editLineId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val vm = remember(productId, editLineId) { container.newProductOptionsViewModel(productId, editLineId) }
            ProductOptionsScreen(vm) {
                // Only an edit tells the register view model to cancel its pending choice edit
                // before going back to Pos.
                if (editLineId != null) container.posViewModel.cancelChoiceEdit()
                nav.popBackStack(Routes.Pos, inclusive = false)
            }
        }
        // add=true comes from the online shop's add-dish callback and is passed to MenuScreen as
        // startWithAdd. Other callers get the default false.
        composable(
            "${Routes.Items}?add={add}",
            arguments = listOf(navArgument("add") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            val vm = remember { container.newMenuViewModel() }
            MenuScreen(
                vm = vm,
                onEdit = { id -> nav.navigate("${Routes.ProductEditor}?productId=$id") },
                onScanNew = { nav.navigate("${Routes.ProductEditor}?scan=true") },
                onBack = { navigateBack(nav) },
                startWithAdd = entry.arguments?.getBoolean("add") ?: false,
            )
        }
        // All four arguments are query parameters with defaults, so each caller passes only its
        // own: the item list passes productId or scan=true, the register passes barcode and
        // addToCart=true, and the online shop passes productId.
        composable(
            "${Routes.ProductEditor}?productId={productId}&barcode={barcode}&addToCart={addToCart}&scan={scan}",
            arguments = listOf(
                navArgument("productId") { nullable = true; defaultValue = null },
                navArgument("barcode") { nullable = true; defaultValue = null },
                navArgument("addToCart") { type = NavType.BoolType; defaultValue = false },
                navArgument("scan") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            val args = entry.arguments
            // An id that is missing or not a UUID becomes null, the same as opening the editor
            // with no product.
            val productId = args?.getString("productId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val barcode = args?.getString("barcode")
            val addToCart = args?.getBoolean("addToCart") ?: false
            val scan = args?.getBoolean("scan") ?: false
            // addToCart is not among the remember keys, so a change to addToCart alone keeps the
            // view model built earlier.
            val vm = remember(productId, barcode, scan) {
                container.newDishEditorViewModel(productId, barcode, addToCart, scan)
            }
            // The editor works against the server; without credentials there is nothing to edit.
            val connection = remember { container.liteMenuHost.connection() }
            // The connection is read once per visit through remember. When it is null, the effect
            // pops back once, keyed on Unit.
            if (connection == null) {
                LaunchedEffect(Unit) { navigateBack(nav) }
            } else {
                DishEditorScreen(viewModel = vm, connection = connection, onDone = { navigateBack(nav) })
            }
        }
        composable(Routes.Settings) {
            // When the device is not provisioned, each row builder gets a null callback.
            // paymentsRows still receives the credentials lambda either way.
            val provisioned = container.provisioningStore.isProvisioned()
            // Online shop, delivery and payment rows only on a provisioned device.
            val extraRows = onlineShopRows(if (provisioned) ({ nav.navigate(Routes.OnlineShop) }) else null) +
                deliveryRows(if (provisioned) ({ nav.navigate(Routes.Delivery) }) else null) + paymentsRows(
                credentials = { container.provisioningStore.credentials() },
                onPayments = if (provisioned) ({ nav.navigate(Routes.Payments) }) else null,
                onRiders = if (provisioned) ({ nav.navigate(Routes.Riders) }) else null,
            )
            // Runs each time Settings enters composition. syncSettings ignores any failure.
            LaunchedEffect(Unit) { syncSettings(container) }
            // A device reset empties the stack and starts again at sign-up.
            SettingsScreen(
                vm = container.settingsViewModel,
                onBack = { navigateBack(nav) },
                onDeviceReset = { nav.navigate(Routes.SignUp) { popUpTo(0) { inclusive = true } } },
                onManageItems = { nav.navigate(Routes.Items) },
                extraRows = extraRows,
                onTurnOnAppOrders = { nav.navigate(Routes.OnlineShop) },
            )
        }
        composable(Routes.Payments) {
            // Payments and Riders share LitePaymentsRoute, and only the riders flag tells them
            // apart.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { navigateBack(nav) },
                retail = true,
            )
        }
        composable(Routes.Riders) {
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { navigateBack(nav) },
                riders = true,
                retail = true,
            )
        }
        composable(Routes.Delivery) {
            LiteDeliveryRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { navigateBack(nav) },
                retail = true,
            )
        }
        composable(Routes.OnlineShop) {
            // onShare is given an empty lambda here. onTurnRingingOn saves enabled=true and keeps
            // the current products and flags. When no settings are loaded yet it uses pickup true,
            // delivery false and cash at pickup true. A refusal is passed to
            // handleRetailRingingRefusal, whose onQrRequired raises the dialog at the end of
            // AppNav.
            LiteOnlineShopRoute(
                provisioning = container.provisioningStore,
                onClose = { navigateBack(nav) },
                onAppOrders = { nav.navigate(Routes.AppOrders) },
                onPaymentQr = { nav.navigate(Routes.Payments) },
                onShare = {},
                onAddDish = { nav.navigate("${Routes.Items}?add=true") },
                onEditPrice = { id -> nav.navigate("${Routes.ProductEditor}?productId=$id") },
                onMenu = { nav.navigate(Routes.Items) },
                phoneRinging = orders.enabled,
                onTurnRingingOn = {
                    val settings = orders.settings
                    container.appOrders.save(
                        LiteAppOrderSave(
                            enabled = true,
                            productIds = settings?.productIds.orEmpty(),
                            pickup = settings?.pickup ?: true,
                            delivery = settings?.delivery ?: false,
                            cashAtPickup = settings?.cashAtPickup ?: true,
                        ),
                    ) { refused ->
                        handleRetailRingingRefusal(refused?.reason, onQrRequired = { qrRequired = true }) {
                            // Launched in container.scope, not a scope tied to this destination.
                            // Exceptions from refreshOrderSettings reach that scope.
                            container.scope.launch { refreshOrderSettings(container) }
                        }
                    }
                },
                updateLocalStoreName = { id, name ->
                    container.storeInfoStore.byId(id)?.let { container.storeInfoStore.upsert(it.copy(name = name)) }
                },
            )
        }
        composable(Routes.AppOrders) {
            // Marks orders as seen each time the list enters composition.
            LaunchedEffect(Unit) { container.markOrdersSeen() }
            // Refresh, retry, pause and resume are actions the hub supplies ready-made, not
            // lambdas built here.
            AppOrdersScreen(
                state = orders,
                onOpen = { order -> nav.navigate("${Routes.AppOrder}/${order.orderRequestId}") },
                onSettings = { nav.navigate(Routes.OnlineShop) },
                onBack = { navigateBack(nav) },
                onRefresh = container.appOrders.refreshAction(),
                onRetryHandover = container.appOrders.retryHandoverAction(),
                onPause = container.appOrders.pauseAction(),
                onResume = container.appOrders.resumeAction(),
                mediaApi = container.appOrders.media(),
            )
        }
        composable("${Routes.AppOrder}/{orderId}") { entry ->
            val id = entry.arguments?.getString("orderId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            // The hub is told which order is open while this screen shows it.
            LaunchedEffect(id) { container.appOrders.openOrder(id) }
            // DisposableEffect needs a disposal result, and OpenedOrderEffect supplies it. Its
            // disposal runs when the id changes or this destination leaves composition.
            DisposableEffect(id) { OpenedOrderEffect(id, container.appOrders) }
            // Looks the order up in the collected state. A null id and an unknown id both give
            // null.
            val order = id?.let { orders.order(it) }
            if (order == null) {
                // A missing order pops back once. return@composable then skips the rest of this
                // destination.
                LaunchedEffect(Unit) { navigateBack(nav) }
                return@composable
            }
            // AppOrderRoute chooses the answer screen or the detail screen from the order's stage.
            AppOrderRoute(order, container, nav)
        }
        composable("${Routes.AppOrderCheckout}/{orderId}") { entry ->
            val id = entry.arguments?.getString("orderId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            // Unlike the AppOrder route, a missing order here draws nothing and does not pop.
            val order = id?.let { orders.order(it) } ?: return@composable
            // Keyed on the id. The order is captured when the view model is built, so later
            // updates to the same order do not rebuild it.
            val vm = remember(id) { container.newAppOrderCheckoutViewModel(order) }
            // popBackStack returns false when the route is not on the stack, so || tries AppOrders
            // first and then Pos.
            CheckoutScreen(
                vm,
                onDone = { nav.popBackStack(Routes.AppOrders, inclusive = false) || nav.popBackStack(Routes.Pos, inclusive = false) },
                onBack = { navigateBack(nav) },
                onOpenPayments = { nav.navigate(Routes.Payments) },
            )
        }
    }

    // Drawn outside the NavHost, so the dialog shows over whichever destination is current. Both
    // buttons clear the flag, and the confirm button also opens Payments.
    if (qrRequired) {
        AlertDialog(
            onDismissRequest = { qrRequired = false },
            text = ComposableSingletonsAppNavKt.refusedQrRequiredText,
            confirmButton = {
                TextButton(
                    onClick = { qrRequired = false; nav.navigate(Routes.Payments) },
                    content = ComposableSingletonsAppNavKt.addQrButtonContent,
                )
            },
            dismissButton = {
                TextButton(onClick = { qrRequired = false }, content = ComposableSingletonsAppNavKt.backButtonContent)
            },
        )
    }
}

/** One app order: a new order is answered; a later one is packed, handed over or delivered. */
@Composable
private fun AppOrderRoute(order: OrderRequest, container: AppContainer, nav: NavHostController) {
    val hub = container.appOrders
    // Collects the hub's state again on its own, the same flow AppNav collects as orders.
    val state by hub.state.collectAsStateWithLifecycle()
    // Only the New stage shows the answer screen. Every other stage shows the packing and handover
    // detail.
    if (state.stage(order) == AppOrderStage.New) {
        // busy is true only for the order the hub is currently working on. cantDo steps back once
        // the hub calls its completion.
        AppOrderAnswerScreen(
            order = order,
            busy = state.busyOrder == order.orderRequestId,
            notice = state.notice,
            onAnswer = { answers -> hub.answer(order, answers) },
            onCantDo = { reason -> hub.cantDo(order, reason) { navigateBack(nav) } },
            mediaApi = hub.media(),
            onBack = { navigateBack(nav) },
        )
    } else {
        // Handover opens the app-order checkout route for this order, whose onDone pops back to
        // AppOrders or Pos.
        AppOrderDetailScreen(
            order = order,
            state = state,
            onToggle = { lineId -> hub.togglePacked(order.orderRequestId, lineId) },
            onReady = { hub.ready(order) },
            onPaymentReceived = { hub.paymentReceived(order) },
            loadSlip = { hub.paymentSlip(order) },
            onHandover = { nav.navigate("${Routes.AppOrderCheckout}/${order.orderRequestId}") },
            onRetryHandover = { hub.retryHandover(order.orderRequestId) },
            onBack = { navigateBack(nav) },
            onDelivered = { hub.delivered(order) },
            mediaApi = hub.media(),
        )
    }
}

/**
 * Hands the store to the mode the last setup provisioned, when that is another mode than Retail,
 * passing [signUpPin] along. True when the store went to another mode's activity.
 */
private fun handOff(container: AppContainer, activity: Context, signUpPin: String?): Boolean {
    // Returns false without routing when no mode was handed over or LiteRouter has no entry for
    // that mode.
    val handed = container.takeHandedMode() ?: return false
    val entry = LiteRouter.entry(handed) ?: return false
    // The result of handOver is returned unchanged and becomes this function's result.
    return LiteRouter.handOver(activity, entry, signUpPin)
}

/**
 * Called from the Provisioning route's effect. It reads the setup state through State, so the
 * value it sees is current, not the one captured when the effect started.
 */
private suspend fun handleProvisioned(
    vm: SetupCodeViewModel,
    container: AppContainer,
    activity: Context,
    nav: NavHostController,
    state: State<SetupUiState>,
) {
    // Nothing happens until the setup state reports provisioning.
    if (!state.value.provisioned) return
    // Acknowledged before the hand-off, so this runs even when handOff returns true.
    vm.onProvisionedHandled()
    // Try the hand-off first; only continue here if it did not happen.
    if (handOff(container, activity, null)) return
    // Example trace: provisioned turns true, no other mode was handed, handOff returns false, the
    // store reports provisioned, and the stack resets to the PIN screen.
    if (container.provisioningStore.isProvisioned()) {
        // Clear the whole back stack so there is no way back to setup.
        nav.navigate("cashierPin") {
            popUpTo(0) { inclusive = true }
        }
    } else {
        // Not provisioned in the store: let the view model start over.
        vm.onAppear()
    }
}

/**
 * Called once per pending sign-up PIN. For the PIN "1234" it calls onDigit with "1", "2", "3" and
 * "4" in order.
 */
private suspend fun enterPin(pin: String, container: AppContainer, signUpPin: MutableState<String?>) {
    // Waits at most 3000 ms; the digits are entered even without a greeting.
    withTimeoutOrNull(3000) { awaitGreeting(container) }
    // Each Char is turned into a one-character String before it reaches the view model.
    pin.forEach { container.cashierPinViewModel.onDigit(it.toString()) }
    // Clearing the PIN last removes the CashierPin route's effect, so the digits are not typed a
    // second time.
    signUpPin.value = null
}

/**
 * first stops collecting after the first matching state. When the 3000 ms timeout in enterPin
 * cancels it, null comes back and is ignored.
 */
private suspend fun awaitGreeting(container: AppContainer): CashierPinUiState {
    val vm = container.cashierPinViewModel
    // Suspends until a non-empty greeting is emitted, with no timeout of its own.
    return vm.state.first { it.greeting.isNotEmpty() }
}

/** Walk one screen back in the NavHost. */
private fun navigateBack(nav: NavHostController) {
    // Returns false on an empty back stack; the result is ignored.
    nav.popBackStack()
}

/**
 * runCatching also catches CancellationException, so cancellation is not rethrown here.
 */
private suspend fun syncSettings(container: AppContainer) {
    // Sync failures are swallowed; they are not fatal here.
    runCatching { container.settingsViewModel.syncNow() }
}

/**
 * Unlike syncSettings, exceptions from this refresh reach the caller.
 */
private suspend fun refreshOrderSettings(container: AppContainer) {
    // Re-read the order settings.
    container.appOrders.refreshSettings()
}

/**
 * Each call builds a new DishRepository over the container's liteMenuHost, so nothing is cached
 * between calls. The result stays wrapped in Result for the price gate to handle.
 */
private suspend fun freeOnPurposeIds(container: AppContainer): Result<Set<String>> {
    val r = DishRepository(container.liteMenuHost)
    // Inside with(r) this resolves to the repository member, not this function.
    return with(r) { freeOnPurposeIds() }
}

/**
 * Also builds a new repository per call. The Result goes back to the price gate's saveFree
 * unchanged.
 */
private suspend fun setFreeOnPurpose(container: AppContainer, product: Product): Result<Unit> {
    val r = DishRepository(container.liteMenuHost)
    // Inside with(r) this resolves to the repository member, not this function.
    return with(r) { setFreeOnPurpose(product) }
}
