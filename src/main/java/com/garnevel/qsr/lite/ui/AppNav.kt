/*
 * Builds the app's Compose navigation graph. AppNav picks the start route from whether the device
 * is provisioned and registers the screen routes. It wires each screen's callbacks to calls on one
 * NavHostController, and most exits pop back to the existing "pos" entry, so the sale screen is
 * the hub. Shared state lives in AppContainer (view models, current till, provisioning store,
 * order hub) and in two remembered holders that carry a sign-up PIN from the sign-up flow to the
 * PIN screen. A route watcher sends till-bound routes back to the PIN screen while the till is a
 * placeholder. CounterTabBar uses counterTab to map the current route to a bottom tab, and shows
 * it only while "pos" is on the back stack.
 */
package com.garnevel.qsr.lite.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.garnevel.core.litemove.LiteMoveReminder
import com.garnevel.core.litemove.MoveClient
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.LiteSignUpFlow
import com.garnevel.core.litesignup.clearPendingSignUp
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.nativeauth.LegacyOwnerLinkPrompt
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.nativeDevice
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.qsr.lite.AppConfig
import com.garnevel.qsr.lite.R
import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.ui.cashier.CashierPinScreen
import com.garnevel.qsr.lite.ui.checkout.CheckoutScreen
import com.garnevel.qsr.lite.ui.itemmodify.ItemModifyScreen
import com.garnevel.qsr.lite.ui.options.ProductOptionsScreen
import com.garnevel.qsr.lite.ui.pos.PosScreen
import com.garnevel.qsr.lite.ui.pos.QueueScreen
import com.garnevel.qsr.lite.ui.receipts.ReceiptListScreen
import com.garnevel.qsr.lite.ui.refund.RefundScreen
import com.garnevel.qsr.lite.ui.settings.SettingsScreen
import com.garnevel.qsr.lite.ui.till.LockTillScreen
import com.garnevel.qsr.lite.ui.till.OpenTillScreen
import com.garnevel.qsr.lite.ui.till.TillClosureScreen
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Root navigation. An unprovisioned device starts at sign-up (with setup by code one step away),
 * a provisioned one at the cashier PIN; from there the sale, the order queue and their screens.
 */
@Composable
fun AppNav(
    container: AppContainer,
    provisioned: Boolean,
    signUpPin: String? = null,
    navControllerOverride: NavHostController = rememberNavController(),
) {
    // The default is a remembered controller, so one controller survives recompositions unless the
    // caller passes its own.
    val nav = navControllerOverride
    // The openers capture this nav controller; OpenerReset clears them when it leaves composition.
    DisposableEffect(nav) {
        // The order hub calls these lambdas to open payments or the online shop from outside this
        // graph. The effect is keyed on nav, so a new controller replaces the captured one.
        container.liteOrders.paymentsOpener = { nav.navigate(Routes.Payments) }
        container.liteOrders.onlineShopOpener = { nav.navigate(Routes.OnlineShop) }
        // Must stay the last expression, because the DisposableEffect block has to end in a
        // dispose result.
        OpenerReset(container)
    }
    // Read as state, so the route check below reruns each time the top entry changes.
    val backStack by nav.currentBackStackEntryAsState()
    // Till-bound routes without a real till go back to the cashier PIN.
    LaunchedEffect(backStack?.destination?.route) {
        // destination.route is the declared pattern, e.g. "refund/{receiptId}", so refund is
        // matched by prefix.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        // Only these till-bound routes are guarded. Settings, menu, payments, delivery and the
        // editors stay reachable without a real till.
        val protectedRoute = route == Routes.Pos || route == Routes.Queue || route == Routes.Checkout ||
            route == Routes.TillClosure || route == Routes.Receipts || route == Routes.OpenTill ||
            route.startsWith(Routes.Refund + "/")
        // isPlaceholder is checked only when the route changes. A till that becomes a placeholder
        // while the same route stays on top does not redirect.
        if (protectedRoute && container.currentTill.isPlaceholder()) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back from the PIN screen
            // cannot return to the guarded route.
            nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
        }
    }
    // PIN handed over by a completed sign-up; consumed once on the PIN screen.
    val pendingPin = remember { mutableStateOf(signUpPin) }
    // Offer the shop share on the PIN screen only after a handed-over sign-up.
    val askShopPhoto = remember { mutableStateOf(signUpPin != null) }
    // The application context is the one handed to the launched cleanup below, rather than the
    // composition's local context.
    val appContext = LocalContext.current.applicationContext
    if (provisioned) {
        // Keyed on Unit, so it runs once each time AppNav enters composition on a provisioned
        // device.
        LaunchedEffect(Unit) { clearPendingSignUp(appContext) }
        // Prompt to link the legacy owner account for a provisioned device.
        val context = LocalContext.current
        // Read once and remembered. A later change to the credentials does not reach this prompt
        // until AppNav leaves composition.
        val creds = remember { container.provisioningStore.credentials() }
        if (creds != null) {
            // A new auth client is built only when the server URL changes.
            val client = remember(creds.baseUrl) {
                NativeAuthClient(server = creds.baseUrl, app = "lite", device = nativeDevice(context))
            }
            // "MY" is passed as the country when the stored credentials carry none.
            LegacyOwnerLinkPrompt(client, creds.token, creds.country ?: "MY")
        }
    }
    // Only the start destination depends on provisioned. Every route below is registered in both
    // cases.
    val start = if (provisioned) Routes.CashierPin else Routes.SignUp
    NavHost(navController = nav, startDestination = start) {
        composable(Routes.SignUp) {
            // Combined: the host signs the shop up, so Lite's own flow is skipped.
            if (LiteHost.combined) {
                // In combined builds this entry draws nothing; the launched call runs once when
                // the entry composes.
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartFromNav(context) }
            } else {
                // The server field starts from the stored base URL, or AppConfig's default when
                // none is stored. onPinEntered fills pendingPin and arms the shop-share offer
                // before it clears the stack to the PIN screen, which then consumes the PIN.
                LiteSignUpFlow(
                    kind = LiteKind.Qsr,
                    defaultServerUrl = remember { container.provisioningStore.baseUrl() } ?: AppConfig.defaultServerUrl,
                    setupViewModel = { container.setupViewModel() },
                    onProvision = { nav.navigate(Routes.Provisioning) },
                    onPinEntered = { pin ->
                        pendingPin.value = pin
                        askShopPhoto.value = true
                        nav.navigate(Routes.CashierPin) { popUpTo(0) { inclusive = true } }
                    },
                    localeSelector = { LanguagePicker(controller = container.languageController) },
                )
            }
        }
        composable(Routes.Provisioning) {
            if (LiteHost.combined) {
                val context = LocalContext.current
                LaunchedEffect(Unit) { openStartFromNavAlt(context) }
            } else {
                // Remembered per entry, so recompositions reuse one setup model, while a new
                // provisioning entry gets a fresh one.
                val viewModel = remember { container.setupViewModel() }
                // The holder drives two things: its delegated value feeds SetupScreen, and the
                // holder itself is handed to navigateToCashierPin.
                val stateHolder = viewModel.state.collectAsStateWithLifecycle()
                val state by stateHolder
                // Keyed on state.provisioned, so the effect runs on first composition and again
                // whenever provisioning flips.
                LaunchedEffect(state.provisioned) {
                    // Popping provisioning keeps Back from returning to setup.
                    navigateToCashierPin(nav, viewModel, stateHolder)
                }
                SetupScreen(
                    brand = stringResource(R.string.setup_brand),
                    state = state,
                    vm = viewModel,
                    onSettings = { nav.navigate(Routes.Settings) },
                ) {
                    // Trailing content slot of SetupScreen, filled with the language picker.
                    LanguagePicker(controller = container.languageController)
                }
            }
        }
        composable(Routes.CashierPin) {
            // A single container instance, not remembered per entry, so PIN state outlives leaving
            // and re-entering this route.
            val viewModel = container.cashierPinViewModel
            // Recomputed only when askShopPhoto changes. Once onVerified sets it to false the
            // source becomes null and no share is offered.
            val shareShopSource = remember(askShopPhoto.value) {
                if (askShopPhoto.value) container.settingsViewModel.shareShopSource() else null
            }
            // On success the PIN entry itself is popped, so Back from the sale does not land on
            // the PIN screen.
            CashierPinScreen(
                viewModel,
                onVerified = {
                    askShopPhoto.value = false
                    nav.navigate(Routes.Pos) { popUpTo(Routes.CashierPin) { inclusive = true } }
                },
                shareShopSource = shareShopSource,
                onTurnOnAppOrders = { container.liteOrders.openSettings() },
                onSettings = { nav.navigate(Routes.Settings) },
            )
            // pendingPin is AppNav-level state. The effect below is keyed on the PIN value, and
            // enterSignUpPin gets the holder so it can clear it; a null PIN then drops the effect
            // on the next composition.
            val pin = pendingPin.value
            if (pin != null) {
                // Sign in once with the handed-over PIN, then clear it.
                LaunchedEffect(pin) { enterSignUpPin(pin, container, pendingPin) }
            }
        }
        composable(Routes.LiteMove) {
            // Credentials are read once per container for this screen. The token inside the client
            // is re-read separately.
            val creds = remember(container) { container.provisioningStore.credentials() }
            // Combined builds and devices without credentials leave this route at once.
            if (LiteHost.combined || creds == null) {
                // Runs once, so the entry pops itself right after it is shown.
                LaunchedEffect(Unit) { popBackStackFromNav(nav) }
            } else {
                val client = remember(container, creds.baseUrl) {
                    // checkNotNull throws if the credentials are removed while this screen is
                    // still open and the client makes a call.
                    MoveClient(creds.baseUrl, {
                        // Re-read per call so the current token is used.
                        checkNotNull(container.provisioningStore.credentials()).token
                    })
                }
                // Pending-sale count and send action come from container helpers, so the move
                // screen can report and flush queued sales.
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    oldIcon = painterResource(R.drawable.ic_launcher_foreground),
                    api = client,
                    pendingSales = queuedCountLoader(container),
                    sendPending = queuedSender(container),
                    onBack = { nav.popBackStack() },
                    shopName = creds.storeName,
                    deviceName = creds.deviceName,
                )
            }
        }
        composable(Routes.Pos) {
            // Credentials go in as a lambda, so screens inside read them when needed rather than
            // at composition.
            ProvideLiteOnlineClient(credentials = { container.provisioningStore.credentials() }) {
                // The price gate is built in "qsr" mode; its free-item and price persistence all
                // route through container helpers.
                val priceGate = rememberLitePriceGate(
                    modeId = "qsr",
                    saveFree = freeOnPurposeAction(container),
                    loadFree = freeOnPurposeIdsLoader(container),
                    savePrice = productPriceSetter(container),
                )
                // The currency symbol is taken from the ambient LocalCurrencySymbol in effect at
                // this point.
                ProvideLitePriceGate(priceGate, currencySymbol = LocalCurrencySymbol.current) {
                    // The literal "editChoices/" path must match the pattern registered further
                    // down. Uri.encode keeps a barcode containing & or ? from splitting the
                    // editor's query string.
                    PosScreen(
                        viewModel = container.posViewModel,
                        onCheckout = { nav.navigate(Routes.Checkout) },
                        onOpenQueue = {
                            nav.navigate(Routes.Queue) { launchSingleTop = true }
                        },
                        onOpenSettings = { nav.navigate(Routes.Settings) },
                        onCloseTill = { nav.navigate(Routes.TillClosure) },
                        onOpenReceipts = { nav.navigate(Routes.Receipts) },
                        onModifyItem = { lineId -> nav.navigate("${Routes.ItemModify}/$lineId") },
                        onAddItem = { productId -> nav.navigate("${Routes.ProductOptions}/$productId") },
                        onEditChoices = { lineId -> nav.navigate("editChoices/$lineId") },
                        onLockTill = { nav.navigate(Routes.LockTill) },
                        // An unknown barcode opens the editor for it with "add to order" armed.
                        onRequestBarcodeEntry = { barcode ->
                            nav.navigate("${Routes.ProductEditor}?barcode=${Uri.encode(barcode)}&addToCart=true")
                        },
                    ) {
                        // Trailing content of PosScreen. The till number and cashier are read from
                        // currentTill at composition time.
                        LiteCounterSync(
                            online = container.connectivityMonitor.online,
                            readPending = outboxCountLoader(container),
                            tillNo = container.currentTill.no,
                            cashier = container.currentTill.cashier,
                            onSync = triggerDrainRef(container),
                        )
                    }
                }
            }
            // Lite Move invite, standalone builds only.
            if (!LiteHost.combined) {
                // launchSingleTop stops a second tap from stacking another LiteMove entry on top
                // of the first.
                LiteMoveInvite(onMove = { nav.navigate(Routes.LiteMove) { launchSingleTop = true } })
            }
        }
        composable(Routes.Queue) {
            // Every exit pops to pos without removing it, so the existing sale entry and its
            // shared model are reused. onNewOrder resets the order on that model before popping.
            QueueScreen(
                container = container,
                // Opening a held order puts it in the cart of the sale screen underneath.
                onOpen = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onNewOrder = {
                    container.posViewModel.newOrder()
                    nav.popBackStack(Routes.Pos, inclusive = false)
                },
                onCloseTill = { nav.navigate(Routes.TillClosure) },
                onBack = { nav.popBackStack(Routes.Pos, inclusive = false) },
            )
        }
        composable(Routes.Checkout) {
            // Remembered per entry, so each visit to checkout builds a fresh model and
            // recompositions keep it.
            val viewModel = remember { container.newCheckoutViewModel() }
            // Finishing and going back both land on the same pos entry.
            CheckoutScreen(
                viewModel,
                onDone = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onBack = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onOpenPayments = { nav.navigate(Routes.Payments) },
            )
        }
        composable(Routes.TillClosure) {
            // A fresh closure model per entry, like checkout.
            val viewModel = remember { container.newTillClosureViewModel() }
            TillClosureScreen(viewModel) {
                // Removes pos and everything above it, so Back cannot reach the sale.
                nav.navigate(Routes.CashierPin) { popUpTo(Routes.Pos) { inclusive = true } }
            }
        }
        composable(Routes.Receipts) {
            // A fresh receipt list model per entry.
            val viewModel = remember { container.newReceiptListViewModel() }
            // The refund path carries the receipt's id, which the "{receiptId}" pattern below
            // parses.
            ReceiptListScreen(
                viewModel,
                onBack = { nav.popBackStack() },
                onRefund = { receipt -> nav.navigate("${Routes.Refund}/${receipt.receiptId}") },
            )
        }
        // A missing or malformed id renders nothing for this entry and leaves it on the stack.
        composable("${Routes.Refund}/{receiptId}") { entry ->
            val id = entry.arguments?.getString("receiptId")?.let {
                // runCatching turns a UUID parse exception into null, so bad input reaches the
                // early return rather than crashing.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            // Keyed on the id, so a different receipt builds a new refund model.
            val viewModel = remember(id) { container.newRefundViewModel(id) }
            // Finishing returns to the receipt list, not to pos; pos stays below the list.
            RefundScreen(viewModel) { nav.popBackStack(Routes.Receipts, inclusive = false) }
        }
        composable("${Routes.ItemModify}/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // As with refund, an unparsable line id returns early and shows an empty entry.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            // Keyed on lineId, so another cart line gets its own model.
            val viewModel = remember(lineId) { container.newItemModifyViewModel(lineId) }
            // Finishing drops this editor and any other entries above pos.
            ItemModifyScreen(viewModel) { nav.popBackStack(Routes.Pos, inclusive = false) }
        }
        // Re-open an existing cart line's choices for editing.
        composable("editChoices/{lineId}") { entry ->
            val lineId = entry.arguments?.getString("lineId")?.let {
                // Unlike the routes above there is no early return: a bad id leaves lineId null,
                // and the else branch pops to pos.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            // The line is looked up in the live cart. A null result means it was removed while
            // this route was pending.
            val line = lineId?.let { container.posViewModel.lineFor(it) }
            if (line != null && lineId != null) {
                val viewModel = remember(lineId) {
                    // The product id comes from the cart line itself, so only the line id has to
                    // travel in the route.
                    container.newProductOptionsViewModel(line.productId, editLineId = lineId)
                }
                ProductOptionsScreen(viewModel) {
                    // The finish callback calls cancelChoiceEdit on the shared sale model before
                    // returning to pos.
                    container.posViewModel.cancelChoiceEdit()
                    nav.popBackStack(Routes.Pos, inclusive = false)
                }
            } else {
                // The line is no longer in the cart — return to it.
                LaunchedEffect(Unit) { nav.popBackStack(Routes.Pos, inclusive = false) }
            }
        }
        composable("${Routes.ProductOptions}/{productId}") { entry ->
            val productId = entry.arguments?.getString("productId")?.let {
                // Same parse-or-return rule as the other id routes.
                runCatching { UUID.fromString(it) }.getOrNull()
            } ?: return@composable
            // Keyed on productId, so each product opens with its own options model.
            val viewModel = remember(productId) { container.newProductOptionsViewModel(productId) }
            ProductOptionsScreen(viewModel) { nav.popBackStack(Routes.Pos, inclusive = false) }
        }
        composable(Routes.LockTill) {
            // A fresh lock model per entry.
            val viewModel = remember { container.newLockTillViewModel() }
            // Locking clears pos and everything above it before the PIN screen, matching till
            // closure; cancelling only pops back to pos.
            LockTillScreen(
                vm = viewModel,
                onLocked = { nav.navigate(Routes.CashierPin) { popUpTo(Routes.Pos) { inclusive = true } } },
                onCancel = { nav.popBackStack(Routes.Pos, inclusive = false) },
            )
        }
        composable(Routes.OpenTill) {
            // A fresh open-till model per entry.
            val viewModel = remember { container.newOpenTillViewModel() }
            // Both opening and cancelling return to the same pos entry.
            OpenTillScreen(
                vm = viewModel,
                onOpened = { nav.popBackStack(Routes.Pos, inclusive = false) },
                onCancel = { nav.popBackStack(Routes.Pos, inclusive = false) },
            )
        }
        // add is optional and defaults to false, so a plain Routes.Items navigation, used by the
        // tab bar and onMenu, also matches this pattern.
        composable(
            "${Routes.Items}?add={add}",
            arguments = listOf(navArgument("add") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            // ?add=true opens the menu list straight into adding a product.
            val add = entry.arguments?.getBoolean("add") ?: false
            // Not keyed on add, so the menu model is built once per entry.
            val viewModel = remember { container.newMenuViewModel() }
            MenuScreen(
                vm = viewModel,
                onEdit = { id -> nav.navigate("${Routes.ProductEditor}?productId=$id") },
                onScanNew = { nav.navigate("${Routes.ProductEditor}?scan=true") },
                onBack = { nav.popBackStack() },
                startWithAdd = add,
            )
        }
        // All four query arguments are optional. Callers pass only what they need, such as
        // ?productId=id or ?scan=true, and the rest take their defaults.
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
                // A malformed productId becomes null, just as if the argument were absent.
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            val barcode = entry.arguments?.getString("barcode")
            val addToCart = entry.arguments?.getBoolean("addToCart") ?: false
            val scan = entry.arguments?.getBoolean("scan") ?: false
            // The keys mirror the route arguments except addToCart, which only takes effect when
            // the model is first built.
            val viewModel = remember(productId, barcode, scan) {
                container.newDishEditorViewModel(
                    productId = productId,
                    prefillBarcode = barcode,
                    addToCart = addToCart,
                    scan = scan,
                )
            }
            // A device without credentials has no menu connection and leaves the editor.
            val connection = remember { container.liteMenuHost.connection() }
            // The connection is remembered once per entry, so credentials gained later do not
            // reopen the editor.
            if (connection == null) {
                LaunchedEffect(Unit) { popBackStackFromNavAlt(nav) }
            } else {
                DishEditorScreen(
                    viewModel = viewModel,
                    connection = connection,
                    onDone = { nav.popBackStack() },
                )
            }
        }
        composable(Routes.Payments) {
            // onClose pops first, then refreshes orders on container.scope, so the refresh is not
            // cancelled when this entry leaves composition.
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
            // The same payments host as above, opened with riders = true; closing it skips the
            // order refresh.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
                riders = true,
            )
        }
        composable(Routes.Delivery) {
            // Credentials are again passed lazily, as a lambda.
            LiteDeliveryRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { nav.popBackStack() },
            )
        }
        composable(Routes.OnlineShop) {
            // Collected with lifecycle awareness so phoneRinging follows the hub's enabled flag
            // while this entry is shown.
            val orders by container.liteOrders.state.collectAsStateWithLifecycle()
            // onShare only pops. updateLocalStoreName does nothing when no stored store has that
            // id.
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
            // The shared settings model, not remembered per entry, so its state persists between
            // visits.
            val viewModel = container.settingsViewModel
            // Settings pulled from the server each time the screen opens.
            LaunchedEffect(Unit) { syncSettingsNow(container) }
            // Read at composition and not observed, so pairing changes show up the next time
            // Settings recomposes.
            val paired = container.provisioningStore.isProvisioned()
            // Online Shop, Delivery and payment rows only on a provisioned device.
            val paymentsRows: List<LiteSettingsExtraRow> = if (!paired) {
                // No extra rows are built for an unpaired device.
                emptyList()
            } else {
                // The payments and riders rows come from the litehost helper and get credentials
                // lazily.
                paymentsRows(
                    credentials = { container.provisioningStore.credentials() },
                    onPayments = { nav.navigate(Routes.Payments) },
                    onRiders = { nav.navigate(Routes.Riders) },
                )
            }
            // A device reset clears the whole stack to provisioning. The Online Shop and Delivery
            // callbacks are passed as null on an unpaired device.
            SettingsScreen(
                vm = viewModel,
                onBack = { nav.popBackStack() },
                onDeviceReset = {
                    nav.navigate(Routes.Provisioning) { popUpTo(0) { inclusive = true } }
                },
                onManageItems = { nav.navigate(Routes.Items) },
                onOnlineShop = if (paired) { { nav.navigate(Routes.OnlineShop) } } else null,
                onDelivery = if (paired) { { nav.navigate(Routes.Delivery) } } else null,
                paymentsRows = paymentsRows,
            )
        }
    }
}

/** The counter bottom tab bar, rendered by the host below the nav stack. Hidden via [counterTab] →
 * null, or when "pos" is not on the back stack. */
@Composable
fun CounterTabBar(container: AppContainer, navController: NavHostController) {
    // The tab bar lives outside the NavHost, so it observes the controller's back stack itself.
    val backStack by navController.currentBackStackEntryAsState()
    // getBackStackEntry throws when pos is not on the stack; runCatching turns that into a hidden bar.
    val tab = counterTab(backStack?.destination?.route)?.takeIf {
        // Re-evaluated on every back stack change. A route that maps to a tab still hides the bar
        // if pos has been popped, for example after till closure.
        runCatching { navController.getBackStackEntry(Routes.Pos) }.isSuccess
    }
    // routeTab is the tab mapped from the current route, or null when the bar is hidden.
    LiteFnbTabBar(
        hub = container.liteOrders,
        home = LiteTab.Sale,
        routeTab = tab,
        onNavigate = { target ->
            val route = when (target) {
                // Receipts lands on the receipt list; like every mapped tab it is pushed just
                // above pos.
                LiteTab.Receipts -> Routes.Receipts
                // Plain Routes.Items matches the "?add={add}" pattern with add left false.
                LiteTab.Menu -> Routes.Items
                LiteTab.Settings -> Routes.Settings
                else -> null
            }
            if (route == null) {
                // Sale, and any tab without a route, returns to the existing pos entry.
                navController.popBackStack(Routes.Pos, inclusive = false)
            } else {
                // The builder below pops the stack back to pos before pushing the chosen tab.
                navController.navigate(route) {
                    // Keeping pos and dropping what is above it stops tabs from stacking. With pos
                    // → receipts on the stack, tapping Menu leaves pos → items.
                    popUpTo(Routes.Pos) { inclusive = false }
                    // Re-tapping the current tab does not push a duplicate entry.
                    launchSingleTop = true
                }
            }
        },
    )
}

/** Maps a route (query stripped) to its counter tab; null hides the bar. */
fun counterTab(route: String?): LiteTab? = when (route?.substringBefore('?')) {
    // The stripped route equals the route constant, so the items pattern
    // "${Routes.Items}?add={add}" maps to Menu, while the product editor pattern maps to null.
    Routes.Receipts -> LiteTab.Receipts
    // The order queue shares the Sale tab with the sale screen.
    Routes.Pos, Routes.Queue -> LiteTab.Sale
    Routes.Items -> LiteTab.Menu
    Routes.Settings -> LiteTab.Settings
    else -> null
}

/** Lite Move invite sheet shown on the POS of standalone builds; "later" hides it for a day. */
@Composable
private fun LiteMoveInvite(onMove: () -> Unit) {
    val context = LocalContext.current
    // The reminder is remembered so shouldShow and remindTomorrow act on one instance.
    val reminder = remember { LiteMoveReminder(context) }
    // The initial visibility is read once. Later changes to the reminder do not reshow the sheet
    // until this composable re-enters composition.
    var show by remember { mutableStateOf(reminder.shouldShow()) }
    // Returning early draws nothing, so the POS screen shows no sheet.
    if (!show) return
    // onMove only navigates; the sheet stays visible until "later" or until this entry leaves
    // composition.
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
