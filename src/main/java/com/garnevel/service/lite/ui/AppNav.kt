/*
 * Builds the service app's navigation graph as one NavHost with string routes for provisioning,
 * cashier PIN entry, the tabbed main shell and pushed screens such as checkout, refund, till
 * actions, booking, items and settings. A LaunchedEffect keyed on the current route sends
 * till-dependent routes back to "cashierPin" while the container's current till is a placeholder.
 * Most screens take their view models from AppContainer, which also holds state shared across
 * routes: mainTab picks the shell's body, and pendingNextVisit carries a paid sale's next visit
 * from checkout to "bookNext". Screens return either by popping back to "main" or by navigating
 * with popUpTo, which trims the stack.
 */
package com.garnevel.service.lite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LiteOnlineShopRoute
import com.garnevel.core.litehost.LitePaymentsRoute
import com.garnevel.core.litemove.LiteMove
import com.garnevel.core.litemove.LiteMoveReminder
import com.garnevel.core.litemove.MoveClient
import com.garnevel.core.liteui.LiteCounterSync
import com.garnevel.core.liteui.LiteTabBar
import com.garnevel.core.liteui.LiteOnlineOrdersScreen
import com.garnevel.core.liteui.LiteShareShop
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.liteui.OnlineOrderRow
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.nativeDevice
import com.garnevel.core.nativeauth.LegacyOwnerLinkPrompt
import com.garnevel.core.posui.settings.shareShopSourceOf
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.core.setupui.SetupUiState
import com.garnevel.service.lite.R
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.ui.book.AppointmentFormScreen
import com.garnevel.service.lite.ui.book.FormMode
import com.garnevel.service.lite.ui.cashier.CashierPinScreen
import com.garnevel.service.lite.ui.checkout.CheckoutScreen
import com.garnevel.service.lite.ui.items.ItemsScreen
import com.garnevel.service.lite.ui.more.MoreScreen
import com.garnevel.service.lite.ui.receipts.ReceiptListScreen
import com.garnevel.service.lite.ui.refund.RefundScreen
import com.garnevel.service.lite.ui.sell.SellScreen
import com.garnevel.service.lite.ui.settings.SettingsScreen
import com.garnevel.service.lite.ui.till.LockTillScreen
import com.garnevel.service.lite.ui.till.OpenTillScreen
import com.garnevel.service.lite.ui.till.TillClosureScreen
import com.garnevel.service.lite.ui.today.TodayScreen
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Root navigation for the service app. */
@Composable
fun AppNav(container: AppContainer, startProvisioned: Boolean) {
    val navController = rememberNavController()
    // Read as state, so the guard effect below restarts each time the visible destination changes.
    val backStack by navController.currentBackStackEntryAsState()

    // Screens that need an open till send the user back to the PIN screen while the till is a placeholder.
    LaunchedEffect(backStack?.destination?.route) {
        // Before the graph has a current entry the route is null, so the guard does nothing.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        // Routes are matched by their pattern string, so the refund route "refund/{receiptId}" is
        // caught by its prefix whatever receipt it carries.
        val isProtected = route == "main" || route == "checkout" ||
            route == "tillClosure" || route == "openTill" ||
            route == "walkIn" ||
            route.startsWith("refund/")
        // popUpTo(0) inclusive empties the whole stack, so back cannot return to the guarded
        // screen. For example, "main" then "checkout" with a placeholder till leaves only
        // "cashierPin" on the stack.
        if (isProtected && container.currentTill.isPlaceholder()) {
            navController.navigate("cashierPin") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // This prompt is composed beside the NavHost, outside any route, so it can show over whichever
    // screen is current.
    if (startProvisioned) {
        // Offers to link an already provisioned device to an owner account.
        val context = LocalContext.current
        val store = container.provisioningStore
        // Credentials are read once and kept for the life of this composition, so later changes in
        // the store are not seen here.
        val credentials = remember { store.credentials() }
        // Without stored credentials no link prompt is shown.
        if (credentials != null) {
            // The client is rebuilt only when the base URL changes.
            val authClient = remember(credentials.baseUrl) {
                NativeAuthClient(credentials.baseUrl, "lite", nativeDevice(context))
            }
            // A missing country in the stored credentials falls back to "MY".
            LegacyOwnerLinkPrompt(
                client = authClient,
                token = credentials.token,
                country = credentials.country ?: "MY",
            )
        }
    }

    // A provisioned device starts on the PIN screen. Any other device starts on pairing.
    NavHost(
        navController = navController,
        startDestination = if (startProvisioned) "cashierPin" else "provisioning",
    ) {
        composable("provisioning") {
            // On the combined build the effect starts the hand-over and the route returns before
            // any setup UI is drawn.
            if (LiteHost.combined) {
                // The combined build handles provisioning outside this screen.
                val context = LocalContext.current
                LaunchedEffect(Unit) { launchMoveContext(context) }
                return@composable
            }
            // Remembered, so the view model lives as long as this route's composition.
            val vm = remember { container.setupViewModel() }
            // The State holder is kept as well as the delegated value, because
            // trackSetupProvisioned takes the holder itself rather than one snapshot of it.
            val stateHolder = vm.state.collectAsStateWithLifecycle()
            val state by stateHolder
            // Keyed on provisioned, so the effect restarts each time that flag changes.
            LaunchedEffect(state.provisioned) { trackSetupProvisioned(navController, vm, stateHolder) }
            // Settings is reachable from here while unprovisioned.
            SetupScreen(
                brand = stringResource(R.string.setup_brand),
                state = state,
                vm = vm,
                onSettings = { navController.navigate("settings") },
                languagePicker = { LanguagePicker(container.languageController) },
            )
        }
        composable("cashierPin") {
            // reload runs before isIdle is read, so the tab choice reflects fresh sell state. An
            // idle sale opens Today, and a sale in progress resumes on Sell.
            CashierPinScreen(
                vm = container.cashierPinViewModel,
                onVerified = {
                    // Refresh sell state, then go to the main shell.
                    container.sellViewModel.reload()
                    container.mainTab.value =
                        if (container.sellViewModel.isIdle) MainTab.Today else MainTab.Sell
                    navController.navigate("main") {
                        // Removes the PIN screen itself, so "main" replaces it and back from the
                        // shell does not return to the PIN screen.
                        popUpTo("cashierPin") { inclusive = true }
                    }
                },
                onSettings = { navController.navigate("settings") },
            )
        }
        composable("liteMove") {
            // Keyed on the container, so credentials are read once per container rather than on
            // every recomposition.
            val credentials = remember(container) { container.provisioningStore.credentials() }
            // The move screen needs a non-combined build and stored credentials. In every other
            // case the route pops itself.
            if (!LiteHost.combined && credentials != null) {
                // checkNotNull in the token lambda throws IllegalStateException if the credentials
                // are gone by the time the client asks for a token.
                val moveClient = remember(container, credentials.baseUrl) {
                    MoveClient(
                        baseUrl = credentials.baseUrl,
                        // Reads the current token on every call.
                        token = {
                            checkNotNull(container.provisioningStore.credentials()).token
                        },
                    )
                }
                // Each call of pendingSales or sendPending builds a new action object from the
                // container and invokes it right away.
                LiteMove.Screen(
                    appName = stringResource(R.string.app_name),
                    oldIcon = painterResource(R.drawable.ic_launcher_foreground),
                    api = moveClient,
                    pendingSales = { PendingCountAction(container)() },
                    sendPending = { SendQueuedAction(container)() },
                    onBack = { navController.popBackStack() },
                    shopName = credentials.storeName,
                    deviceName = credentials.deviceName,
                )
            } else {
                // Runs once when the route enters composition, popping it so the user never sees a
                // blank screen.
                LaunchedEffect(Unit) { PopBackStackAction(navController)(this) }
            }
        }
        composable("main") {
            MainShell(container, navController)
            // The move invite is layered over the shell only on builds that are not combined.
            if (!LiteHost.combined) {
                // launchSingleTop stops repeated taps from stacking several "liteMove" entries.
                LiteMoveInvite(
                    onTap = { navController.navigate("liteMove") { launchSingleTop = true } },
                )
            }
        }
        composable("payments") {
            // Credentials are passed as a lambda, so the payments route reads them when it needs
            // them rather than at composition.
            LitePaymentsRoute(
                credentials = { container.provisioningStore.credentials() },
                onClose = { navController.popBackStack() },
            )
        }
        composable("checkout") {
            val vm = remember { container.newCheckoutViewModel() }
            // onBookNext stores the next visit in the container and then navigates with
            // popUpTo("main") not inclusive. That removes checkout, so back from "bookNext" lands
            // on the shell.
            CheckoutScreen(
                vm = vm,
                onDone = {
                    container.mainTab.value = MainTab.Today
                    navController.popBackStack("main", inclusive = false)
                },
                onBack = { navController.popBackStack("main", inclusive = false) },
                onOpenPayments = { navController.navigate("payments") },
                onBookNext = { next ->
                    // Hands off to the appointment form in next-visit mode.
                    container.pendingNextVisit = next
                    navController.navigate("bookNext") { popUpTo("main") }
                },
            )
        }
        composable("walkIn") {
            // A walk-in appointment, then on to the till.
            val vm = remember { container.newAppointmentForm(FormMode.WalkIn) }
            // When the walk-in is done, the tab is set to Sell before popping to "main", so the
            // shell opens on the till. Back is a plain pop.
            AppointmentFormScreen(
                vm = vm,
                onDone = {
                    container.mainTab.value = MainTab.Sell
                    navController.popBackStack("main", inclusive = false)
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable("book") {
            val vm = remember { container.newAppointmentForm(FormMode.Book) }
            // A plain booking returns wherever it came from, by pop on both done and back.
            AppointmentFormScreen(
                vm = vm,
                onDone = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        composable("bookNext") {
            // Next-visit booking, prefilled from the paid sale.
            val vm = remember { container.newAppointmentForm(FormMode.Book, container.pendingNextVisit) }
            // The form is built once from whatever pendingNextVisit holds at first composition.
            // The field is cleared only when the booking completes.
            AppointmentFormScreen(
                vm = vm,
                onDone = {
                    container.pendingNextVisit = null
                    container.mainTab.value = MainTab.Today
                    navController.popBackStack("main", inclusive = false)
                },
                onBack = { navController.popBackStack("main", inclusive = false) },
            )
        }
        // When the till is closed, popUpTo("main") inclusive removes the shell and everything
        // above it, leaving "cashierPin" on top.
        composable("tillClosure") {
            val vm = remember { container.newTillClosureViewModel() }
            TillClosureScreen(
                vm = vm,
                // A closed till leads back to the PIN screen.
                onClosed = { navController.navigate("cashierPin") { popUpTo("main") { inclusive = true } } },
            )
        }
        // The path argument is parsed as a UUID. A missing value stays null, and a malformed one
        // such as "abc" makes UUID.fromString throw, which runCatching turns into null.
        composable("refund/{receiptId}") { entry ->
            val receiptId = entry.arguments?.getString("receiptId")?.let {
                runCatching { UUID.fromString(it) }.getOrNull()
            }
            // With no valid receipt id the route draws nothing.
            if (receiptId != null) {
                // Keyed on the receipt id, so a different receipt gets a new refund view model.
                val vm = remember(receiptId) { container.newRefundViewModel(receiptId) }
                RefundScreen(
                    vm = vm,
                    onDone = { navController.popBackStack("main", inclusive = false) },
                )
            }
        }
        composable("lockTill") {
            val vm = remember { container.newLockTillViewModel() }
            // Locking clears "main" in the same way as closing the till, while cancel keeps "main"
            // and returns to it.
            LockTillScreen(
                vm = vm,
                onLocked = { navController.navigate("cashierPin") { popUpTo("main") { inclusive = true } } },
                onCancel = { navController.popBackStack("main", inclusive = false) },
            )
        }
        composable("openTill") {
            val vm = remember { container.newOpenTillViewModel() }
            // Opening and cancelling both end back on "main". Whether a till was opened is left to
            // the view model.
            OpenTillScreen(
                vm = vm,
                onOpened = { navController.popBackStack("main", inclusive = false) },
                onCancel = { navController.popBackStack("main", inclusive = false) },
            )
        }
        composable("items") {
            val vm = remember { container.newItemsViewModel() }
            // A new items view model is made for each entry into this route.
            ItemsScreen(vm = vm, onBack = { navController.popBackStack() })
        }
        composable("onlineOrders") {
            // Uses the same composable as the shell's Online tab, but here back pops the pushed
            // route instead of switching tabs.
            ServiceOnlineOrders(
                container = container,
                navController = navController,
                onBack = { navController.popBackStack() },
            )
        }
        composable("onlineShop") {
            // Share and close both pop the route. Menu and add-dish both lead to the items route.
            LiteOnlineShopRoute(
                provisioning = container.provisioningStore,
                onClose = { navController.popBackStack() },
                null,
                null,
                onShare = { navController.popBackStack() },
                onMenu = { navController.navigate("items") },
                onAddDish = { navController.navigate("items") },
                // Renaming the shop updates the locally stored store record.
                updateLocalStoreName = { storeId, newName ->
                    container.storeInfoStore.byId(storeId)?.let {
                        // Only a store already held locally is updated. An unknown storeId leaves
                        // the store untouched.
                        container.storeInfoStore.upsert(it.copy(name = newName))
                    }
                },
            )
        }
        composable("settings") {
            // The settings view model is shared from the container rather than made per entry.
            val vm = container.settingsViewModel
            // Provisioning is checked on each recomposition. A null action is passed when the
            // device is not provisioned.
            val onOnlineShop: (() -> Unit)? =
                if (container.provisioningStore.isProvisioned()) {
                    { navController.navigate("onlineShop") }
                } else {
                    null
                }
            // Device reset clears the whole back stack with popUpTo(0), so "provisioning" becomes
            // the only entry.
            SettingsScreen(
                vm = vm,
                onBack = { navController.popBackStack() },
                onDeviceReset = {
                    // Clear the whole back stack and restart pairing.
                    navController.navigate("provisioning") { popUpTo(0) { inclusive = true } }
                },
                onManageItems = { navController.navigate("items") },
                // The online-shop door is offered only on a provisioned device.
                onOnlineShop = onOnlineShop,
            )
        }
    }
}

/** Bottom-bar tabs, pairing each host [MainTab] with its kit [LiteTab]. */
private val ServiceTabs: List<Pair<MainTab, LiteTab>> = listOf(
    MainTab.Today to LiteTab.Today,
    MainTab.Sell to LiteTab.Sell,
    MainTab.Online to LiteTab.Online,
    MainTab.Receipts to LiteTab.Receipts,
    MainTab.More to LiteTab.More,
)

/**
 * Main cashier shell: the bottom tab bar plus the body of the active [MainTab].
 *
 *   • MainTab.Today    → [TodayScreen].
 *   • MainTab.Sell     → [SellScreen]; checkout is a pushed route.
 *   • MainTab.Online   → [LiteOnlineOrdersScreen].
 *   • MainTab.Receipts → [ReceiptListScreen]; a receipt opens [RefundScreen].
 *   • MainTab.More     → [MoreScreen].
 */
@Composable
private fun MainShell(container: AppContainer, navController: NavHostController) {
    // The active tab comes from the container's mainTab, which route callbacks elsewhere also set.
    // Every write there recomposes the shell.
    val tab by container.mainTab.collectAsStateWithLifecycle()
    val sellState by container.sellViewModel.state.collectAsStateWithLifecycle()
    // The Online tab is shown only on a provisioned device.
    val provisioned = container.provisioningStore.isProvisioned()
    // The bar hides Online on an unprovisioned device. Selection maps back from the picked LiteTab
    // to its MainTab through the first matching pair in ServiceTabs.
    Scaffold(
        bottomBar = {
            LiteTabBar(
                tabs = ServiceTabs
                    .filter { provisioned || it.first != MainTab.Online }
                    .map { it.second },
                selected = ServiceTabs.first { it.first == tab }.second,
                onSelect = { picked -> container.mainTab.value = ServiceTabs.first { it.second == picked }.first },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            // Tabs swap the body in place without navigation, so the back stack stays at "main"
            // across tab changes.
            when (tab) {
                MainTab.Today -> {
                    // onSaleReady only switches the tab to Sell. A blank till number is passed to
                    // the sync line as null.
                    TodayScreen(
                        vm = container.todayViewModel,
                        zone = container.tenantZone(),
                        onWalkIn = { navController.navigate("walkIn") },
                        onBook = { navController.navigate("book") },
                        onSaleReady = { container.mainTab.value = MainTab.Sell },
                        tillNo = container.currentTill.no,
                        onLockTill = { navController.navigate("lockTill") },
                        onCloseTill = { navController.navigate("tillClosure") },
                        syncLine = {
                            LiteCounterSync(
                                online = container.connectivityMonitor.online,
                                onSync = TriggerDrainRefOne(container),
                                tillNo = container.currentTill.no.takeUnless { it.isBlank() },
                                cashier = container.currentTill.cashier,
                                readPending = { PendingCountLongAction(container)() },
                            )
                        },
                    )
                }
                MainTab.Sell -> {
                    SellScreen(
                        vm = container.sellViewModel,
                        onCharge = { navController.navigate("checkout") },
                        tillNo = container.currentTill.no,
                        onLockTill = { navController.navigate("lockTill") },
                        onCloseTill = { navController.navigate("tillClosure") },
                        header = {
                            Column(Modifier.weight(1f)) {
                                // Holds the same sync line as the Today tab, inside a weighted
                                // Column so it fills the header's spare width.
                                LiteCounterSync(
                                    online = container.connectivityMonitor.online,
                                    onSync = TriggerDrainRefTwo(container),
                                    tillNo = container.currentTill.no.takeUnless { it.isBlank() },
                                    cashier = container.currentTill.cashier,
                                    readPending = { PendingCountLongAction(container)() },
                                )
                            }
                        },
                    )
                }
                MainTab.Receipts -> {
                    // remember sits inside this when branch, so leaving the Receipts tab drops the
                    // view model and coming back builds a new one.
                    val vm = remember { container.newReceiptListViewModel() }
                    // The refund route gets the receipt id as text in its path and parses it back
                    // into a UUID.
                    ReceiptListScreen(
                        vm = vm,
                        onBack = { container.mainTab.value = MainTab.Today },
                        onRefund = { navController.navigate("refund/${it.receiptId}") },
                    )
                }
                MainTab.Online -> {
                    // On this tab, back switches to Today instead of popping, because the shell is
                    // not a pushed route.
                    ServiceOnlineOrders(
                        container = container,
                        navController = navController,
                        onBack = { container.mainTab.value = MainTab.Today },
                    )
                }
                MainTab.More -> {
                    // A null cashier shows as an empty string. Each needsAttention call builds a
                    // new action from the container and invokes it.
                    MoreScreen(
                        cashier = container.currentTill.cashier.orEmpty(),
                        tillNo = container.currentTill.no,
                        needsAttention = { NeedsAttentionAction(container)() },
                        onItems = { navController.navigate("items") },
                        onCloseTill = { navController.navigate("tillClosure") },
                        onLock = { navController.navigate("lockTill") },
                        onSettings = { navController.navigate("settings") },
                    )
                }
            }
        }
    }
}

/**
 * Shows the online-orders screen or, when sharing is on and a share source exists, the share-shop
 * flow in its place.
 */
@Composable
private fun ServiceOnlineOrders(
    container: AppContainer,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    // The sharing flag is local to this composition and resets when the tab or route leaves
    // composition.
    var sharing by remember { mutableStateOf(false) }
    // Share source derived from the back-office link target; null when there is nothing to share.
    val shareSource = remember {
        // Computed once and remembered, so later changes to the back-office link target are not
        // picked up here.
        shareShopSourceOf(container.settingsViewModel.backOfficeLinkTarget())
    }
    // Both exits from the share flow just clear the flag, which brings back the orders screen.
    if (sharing && shareSource != null) {
        LiteShareShop(
            source = shareSource,
            onDone = { sharing = false },
            onTurnOnAppOrders = { sharing = false },
        )
    } else {
        // onShareShop is null when there is no share source. Otherwise it only sets the sharing
        // flag.
        LiteOnlineOrdersScreen(
            rows = listOf<OnlineOrderRow>(),
            loaded = false,
            onBack = onBack,
            onRow = { },
            onShareShop = shareSource?.let { { sharing = true } },
            onShopSettings = { navController.navigate("onlineShop") },
        )
    }
}

/** Invite sheet that opens the LITE Move screen; "later" hides it until tomorrow. */
@Composable
private fun LiteMoveInvite(onTap: () -> Unit) {
    val context = LocalContext.current
    // The reminder is built once per composition from the current context.
    val reminder = remember { LiteMoveReminder(context) }
    // shouldShow is read only when this composable first enters composition. After that,
    // visibility is held in local state.
    var show by remember { mutableStateOf(reminder.shouldShow()) }
    // When hidden, nothing is drawn.
    if (!show) return
    // "Later" records the reminder and then hides the sheet locally, so it goes away at once
    // without a new read from the reminder.
    LiteMove.Sheet(
        appName = stringResource(R.string.app_name),
        oldIcon = painterResource(R.drawable.ic_launcher_foreground),
        onMove = onTap,
        onLater = {
            reminder.remindTomorrow()
            show = false
        },
    )
}

/** On the combined build the setup route hands over to the Start app ([OpenStartAction]). */
private suspend fun CoroutineScope.launchMoveContext(context: Context) = OpenStartAction(context)(this)

/** Leaves setup for the PIN screen once setup reports provisioned ([ProvisionedNavAction]). */
private suspend fun CoroutineScope.trackSetupProvisioned(
    nav: NavHostController,
    vm: SetupCodeViewModel,
    state: State<SetupUiState>,
) = ProvisionedNavAction(nav, vm, state)(this)
