/*
 * Hosts a handheld receiving app in one activity that routes between device setup, a PIN sign-in
 * screen, settings, Counter Receive, the connected consignment screens and the Quick Receive home.
 * It also turns hardware scanner key bursts into scanned codes. The AppContainer is set in
 * onCreate, and the other methods read it from then on: dispatchKeyEvent checks whether it is set
 * before using its scan sink, and the composition reads every view model and store through it.
 * Intents with the connected-consignment extra set a Compose state field, either in onCreate or in
 * onNewIntent. The composition reads that field and routes on it. The route is chosen from several
 * boolean states in a fixed priority order, and the idle-lock dialog is drawn over whichever
 * screen is showing.
 */
package com.garnevel.quickreceive

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.ui.KhaiDLaunchGate
import com.garnevel.core.appupdate.ui.KhaiDUpdateStrip
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.designsystem.theme.KhaiDTheme
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.i18n.LocalizedActivityLanguage
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.automationId
import com.garnevel.core.stockops.session.IDLE_PROMPT_SECONDS
import com.garnevel.core.stockops.session.StockOpsPinEntryScreen
import com.garnevel.core.stockops.settings.StockOpsSettingsScreen
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.ui.PrinterSettingsSection
import com.garnevel.quickreceive.ui.QuickReceiveScreen
import com.garnevel.quickreceive.ui.QuickReceiveTopBar
import com.garnevel.quickreceive.ui.ReceiveBottomBar
import com.garnevel.quickreceive.ui.receiveNavSection

import java.util.UUID


/**
 * Hosts Quick Receive: device setup, the PIN door, settings, Counter Receive and the connected
 * consignment screens. The [EXTRA_CONNECTED_CONSIGNMENT] extra opens the connected consignment flow.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set once in onCreate from HandheldRuntime. Any code that runs before that, such as
     * dispatchKeyEvent, must test isInitialized before reading it.
     */
    internal lateinit var container: AppContainer

    /**
     * Wraps the base context before the activity sees it, so resources resolve in the language
     * stored under the "receive" scoped preferences.
     */
    override fun attachBaseContext(newBase: Context) {
        // Apply the saved language before anything (including super.onCreate) inflates.
        super.attachBaseContext(
            LanguageController.wrap(newBase, LiteHost.scoped("receive", "garnevel.quickreceive.prefs")),
        )
    }

    // ---- Hardware scanner capture ----------------------------------------------------------
    // A wedge scanner's burst is captured from the Activity's dispatchKeyEvent seam and delivered
    // to `AppContainer.hardwareScanSink`. ScanKeyCapture is told whether a soft IME is currently
    // accepting text.
    private val inputMethods by lazy { getSystemService(InputMethodManager::class.java) }
    /**
     * The lambda is evaluated on each call, so whether a soft keyboard is accepting text is judged
     * when each key arrives. If the InputMethodManager lookup returns null, the answer is false.
     */
    private val scanKeys =
        ScanKeyCapture({ inputMethods?.isAcceptingText == true })

    /**
     * Held as Compose state on the activity rather than inside the composition. This lets
     * onNewIntent flip it from outside setContent, and the delegated var in the composition then
     * recomposes into the connected consignment flow.
     */
    private val connectedConsignmentRequest = mutableStateOf(false)

    /**
     * Handles an intent delivered to the running instance. onCreate does not run again in that
     * case, so the extra has to be read here as well.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent. Later reads of `intent`, including the removeExtra call when
        // the flow closes, then act on this newest intent.
        setIntent(intent)
        // The flag is only ever raised here. An intent without the extra, or with it set to false,
        // leaves an already open flow as it is.
        if (intent.getBooleanExtra(EXTRA_CONNECTED_CONSIGNMENT, false)) {
            connectedConsignmentRequest.value = true
        }
    }

    /**
     * Sends every key through ScanKeyCapture once the container exists. Returning true stops
     * dispatch, and returning through super lets the soft IME and normal views handle the key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys may arrive before onCreate has wired the container.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            // Both the main Enter key and the numpad Enter key count as the terminator.
            val isEnter =
                event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            // The Enter branches are tested before the character branch, so an Enter press is
            // never passed to onChar as a character. Enter key-ups go to onEnterUp, while key-ups
            // of other keys, and key-downs with no printable character (unicodeChar 0), fall
            // through as PassThrough.
            val outcome: ScanKeyOutcome =
                when {
                    isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                    isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                    event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                        scanKeys.onChar(event.unicodeChar.toChar(), event.eventTime)
                    else -> ScanKeyOutcome.PassThrough
                }
            // Deliver hands the finished code to the sink and swallows the key. Consume swallows
            // the key with nothing delivered. PassThrough continues to the normal dispatch.
            when (outcome) {
                is ScanKeyOutcome.Deliver -> {
                    sink.invoke(outcome.code)
                    return true
                }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit // keep dispatching (soft IME / non-scan keys)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Pausing also covers the case where the activity goes behind another screen mid-burst. The
     * next burst then starts from an empty buffer.
     */
    override fun onPause() {
        super.onPause()
        scanKeys.reset() // drop any partial (unterminated) burst on background
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, in the same order as the language wrap in
        // attachBaseContext, which runs before any inflation.
        applySystemBars()
        super.onCreate(savedInstanceState)
        // Keep the handheld screen awake during scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must be set before setContent and before any container-dependent key handling. From this
        // point dispatchKeyEvent starts routing keys to the scan sink.
        container = HandheldRuntime.container(application)

        // Language in effect when this instance was created.
        val savedLanguage = container.stockOps.languageController.language.value

        // A launch intent carrying the extra opens the connected consignment flow on first
        // composition; [onNewIntent] handles intents arriving while the activity is running.
        connectedConsignmentRequest.value =
            intent.getBooleanExtra(EXTRA_CONNECTED_CONSIGNMENT, false)
        // Routing priority inside the provisioned branch is: settings first, then the PIN screen
        // when nobody is signed in, then Counter Receive, then the connected consignment flow,
        // then the Quick Receive home. For example, with showSettings true and nobody signed in,
        // settings is shown, not the PIN screen.
        setContent {
            // Passes the live, collected language together with the value captured once when this
            // instance was created.
            LocalizedActivityLanguage(container.stockOps.languageController.language.collectAsStateWithLifecycle().value, savedLanguage)
            // Seeded once from the provisioning store. After that, only the setup watcher and the
            // settings callback change it.
            val provisionedState = remember { mutableStateOf(container.stockOps.provisioningStore.isProvisioned()) }
            var provisioned by provisionedState
            var openConnectedConsignment by connectedConsignmentRequest
            // Survives configuration changes through saved state. The connected-consignment flag
            // does not; after recreation it is read again from the intent extra.
            var showCounterReceive by rememberSaveable { mutableStateOf(false) }
            // Kept as a String, so a UUID such as 123e4567-e89b-12d3-a456-426614174000 is saved as
            // its text and parsed back with UUID.fromString where the flow is drawn.
            var pendingDeliveryId by rememberSaveable { mutableStateOf<String?>(null) }
            val country by container.stockOps.country.collectAsStateWithLifecycle()
            // Each time the collected country changes, the currency symbol provided to the whole
            // screen tree is computed again.
            CompositionLocalProvider(LocalCurrencySymbol provides currencySymbolForCountry(country)) {
                KhaiDTheme(app = KhaiDApp.Receive) {
                    KhaiDLaunchGate(
                        appMark = painterResource(id = R.drawable.khaid_app_mark),
                        appName = stringResource(R.string.app_name),
                        subtitle = container.stockOps.provisioningStore.credentials()?.storeName,
                        controller = container.updateController,
                    ) {
                        // testTagsAsResourceId exposes Compose testTags as View resource-ids
                        // for UiAutomator.
                        Surface(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .semantics { testTagsAsResourceId = true },
                        ) {
                            // Declared inside the launch gate's content, so settings can be opened
                            // from both the PIN screen and the signed-in screens.
                            var showSettings by rememberSaveable { mutableStateOf(false) }
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .systemBarsPadding()
                                        // Any touch counts as activity for the idle lock. The
                                        // Initial pass sees each event before the child screens
                                        // do, and nothing there consumes it, so taps on buttons
                                        // and fields still work while also counting as activity.
                                        .pointerInput(Unit, PointerSessionTouchHandler(this@MainActivity)),
                            ) {
                                // Setup runs until the device holds credentials. After that, every
                                // screen below requires the device to be provisioned.
                                if (provisioned) {
                                    val employee by container.stockOps.session.employee.collectAsStateWithLifecycle()
                                    val unattributed by container.stockOps.session.unattributed.collectAsStateWithLifecycle()
                                    // An unattributed session counts as signed in. It skips the
                                    // PIN screen even though no employee is set.
                                    val signedIn = employee != null || unattributed
                                    // Idle auto-lock warning and its countdown.
                                    val idleWarningState = remember { mutableStateOf(false) }
                                    var idleWarning by idleWarningState
                                    val idleSecondsLeftState = remember { mutableStateOf(IDLE_PROMPT_SECONDS) }
                                    val idleSecondsLeft by idleSecondsLeftState
                                    // The effect restarts whenever signedIn or idleWarning
                                    // changes, so it runs in two phases. With no warning showing,
                                    // it polls until the session reports idle and then raises
                                    // the warning at 30. With the warning showing, it counts down
                                    // and locks. Pressing Continue clears idleWarning, which
                                    // cancels the countdown and goes back to waiting for idle.
                                    // Signing out (the lock included) clears the warning.
                                    LaunchedEffect(signedIn, idleWarning) {
                                        // Receives both state holders, so it can raise the warning
                                        // and update the countdown that the dialog reads.
                                        IdlePromptWatcher(signedIn, this@MainActivity, idleWarningState, idleSecondsLeftState).run()
                                    }
                                    // Settings comes first among the routes, so it covers every
                                    // other screen and BackHandler closes only settings.
                                    if (showSettings) {
                                        BackHandler { showSettings = false }
                                        StockOpsSettingsScreen(
                                            container.settingsViewModel,
                                            container.updateController,
                                            AppVersion.full,
                                            container.stockOps.languageController,
                                            { showSettings = false },
                                            {
                                                // The second callback clears both flags. Clearing
                                                // provisioned leaves the provisioned branch and
                                                // shows the device setup screen again.
                                                showSettings = false
                                                provisioned = false
                                            },
                                        ) {
                                            PrinterSettingsSection(container.printerSettingsViewModel)
                                        }
                                    } else if (employee == null && !unattributed) {
                                        // Provisioned and nobody signed in -> the PIN door. Back is
                                        // swallowed once someone has signed in on this device.
                                        BackHandler(container.stockOps.session.hasEverSignedIn) {}
                                        // Keyed on provisioned, so credentials are read again
                                        // whenever the provisioned flag changes. When there are
                                        // none, the org and store names become empty strings.
                                        val credentials = remember(provisioned) { container.stockOps.provisioningStore.credentials() }
                                        val entryPinViewModel = container.entryPinViewModel
                                        val pinState = entryPinViewModel.state.collectAsStateWithLifecycle()
                                        StockOpsPinEntryScreen(
                                            pinState.value,
                                            OnDigitAction(entryPinViewModel),
                                            OnDeleteAction(entryPinViewModel),
                                            OnClearAction(entryPinViewModel),
                                            ContinueUnattributedAction(entryPinViewModel),
                                            painterResource(id = R.drawable.khaid_app_mark),
                                            stringResource(R.string.app_name),
                                            { showSettings = true },
                                            OnAppearAction(entryPinViewModel),
                                            credentials?.orgName.orEmpty(),
                                            credentials?.storeName.orEmpty(),
                                            topStrip = {
                                                UpdateReminderHost(container.updateController)
                                                KhaiDUpdateStrip(container.updateController, Modifier.padding(horizontal = 16.dp))
                                            },
                                            demoRoster = container.stockOps.demoRoster(),
                                        )
                                    } else if (showCounterReceive) {
                                        // The three callbacks are close, start a delivery visit,
                                        // and open a specific delivery in the connected flow. Each
                                        // one hides Counter Receive first.
                                        CounterReceiveScreen(
                                            container,
                                            { showCounterReceive = false },
                                            {
                                                showCounterReceive = false
                                                // The Counter Receive flag is cleared first, so the
                                                // route falls through to the Quick Receive home,
                                                // where the new delivery visit is started.
                                                container.quickReceiveViewModel.startConsignmentVisit(ConsignmentVisitKind.Delivery)
                                            },
                                            { deliveryId: UUID ->
                                                showCounterReceive = false
                                                // The id is stored before the flag is raised, so the
                                                // connected flow's first composition already has the
                                                // delivery to open.
                                                pendingDeliveryId = deliveryId.toString()
                                                openConnectedConsignment = true
                                            },
                                        )
                                    } else if (openConnectedConsignment) {
                                        // The top bar, the bottom bar and the connected screens
                                        // all read and drive the same quick receive view model.
                                        val quickReceiveViewModel = container.quickReceiveViewModel
                                        val receiveState by quickReceiveViewModel.state.collectAsStateWithLifecycle()
                                        // Clears the flag and the pending delivery. It also
                                        // removes the extra from the current intent, so recreating
                                        // the activity does not reopen the flow, because onCreate
                                        // reads that extra again.
                                        val closeConnectedConsignment = {
                                            openConnectedConsignment = false
                                            pendingDeliveryId = null
                                            intent?.removeExtra(EXTRA_CONNECTED_CONSIGNMENT)
                                            Unit
                                        }
                                        // Both top bar callbacks open settings.
                                        Scaffold(
                                            topBar = {
                                                QuickReceiveTopBar(
                                                    receiveState,
                                                    quickReceiveViewModel,
                                                    { showSettings = true },
                                                    { showSettings = true },
                                                )
                                            },
                                            bottomBar = {
                                                ReceiveBottomBar(
                                                    receiveNavSection(receiveState, true),
                                                    {
                                                        // Every bottom bar action closes the connected flow
                                                        // before navigating, so the route falls back to the
                                                        // Quick Receive home where the view model's new
                                                        // state is shown.
                                                        closeConnectedConsignment()
                                                        quickReceiveViewModel.goToReceiveHome()
                                                    },
                                                    {
                                                        closeConnectedConsignment()
                                                        quickReceiveViewModel.startConsignmentVisit(ConsignmentVisitKind.Delivery)
                                                    },
                                                    {
                                                        closeConnectedConsignment()
                                                        // Same as the delivery action, with the collection
                                                        // visit kind.
                                                        quickReceiveViewModel.startConsignmentVisit(ConsignmentVisitKind.Collection)
                                                    },
                                                    {
                                                        closeConnectedConsignment()
                                                        // Navigation and refresh are separate calls. Leaving
                                                        // out the refresh would show the settlements screen
                                                        // with whatever data it last held.
                                                        quickReceiveViewModel.goToSettlements()
                                                        quickReceiveViewModel.refreshSettlements()
                                                    },
                                                )
                                            },
                                            containerColor = MaterialTheme.colorScheme.background,
                                        ) { innerPadding ->
                                            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                                                // A null pending id opens the connected flow with no
                                                // specific delivery.
                                                ConnectedConsignmentScreens(
                                                    container,
                                                    closeConnectedConsignment,
                                                    pendingDeliveryId?.let(UUID::fromString),
                                                )
                                            }
                                        }
                                    } else {
                                        // The default route when signed in and no other flag is
                                        // set. Its callbacks raise the connected-consignment,
                                        // Counter Receive and settings flags.
                                        QuickReceiveScreen(
                                            container.quickReceiveViewModel,
                                            { openConnectedConsignment = true },
                                            { showCounterReceive = true },
                                            { showSettings = true },
                                        )
                                    }
                                    // Drawn after the routed screen, so the warning shows over any
                                    // route, settings and the PIN screen included. The empty
                                    // onDismissRequest means taps outside the dialog and Back do
                                    // not close it; only its two buttons do.
                                    if (idleWarning) {
                                        AlertDialog(
                                            onDismissRequest = {},
                                            confirmButton = {
                                                TextButton(
                                                    onClick = {
                                                        container.stockOps.session.touch()
                                                        idleWarning = false
                                                    },
                                                    modifier = Modifier.automationId("idleContinue"),
                                                    content = `ComposableSingletons$MainActivityKt`.idleContinueTextButtonLambda,
                                                )
                                            },
                                            dismissButton = {
                                                TextButton(
                                                    onClick = LockSessionAction(container.stockOps.session),
                                                    modifier = Modifier.automationId("idleLockNow"),
                                                    content = `ComposableSingletons$MainActivityKt`.idleLockTextButtonLambda,
                                                )
                                            },
                                            title = `ComposableSingletons$MainActivityKt`.idleTitleLambda,
                                            text = {
                                                Text(stringResource(com.garnevel.core.stockops.R.string.stockops_idle_body, idleSecondsLeft))
                                            },
                                        )
                                    }
                                } else {
                                    // Not provisioned yet -> device setup.
                                    val setupViewModel = remember { container.stockOps.setupViewModel(setOf("QuickReceive")) }
                                    // The State object itself is passed to the watcher below, so
                                    // the watcher can read the latest value rather than the
                                    // snapshot taken at this recomposition.
                                    val setupStateValue = setupViewModel.state.collectAsStateWithLifecycle()
                                    val setupState by setupStateValue
                                    // Restarts whenever the setup state's provisioned value
                                    // changes. The watcher gets the outer provisionedState, so it
                                    // can switch the screen into the provisioned branch.
                                    LaunchedEffect(setupState.provisioned) {
                                        ProvisionedWatcher(setupViewModel, setupStateValue, provisionedState).run()
                                    }
                                    // The trailing content puts a language picker on the setup
                                    // screen, so the language can be changed before the device is
                                    // provisioned.
                                    SetupScreen(stringResource(R.string.app_name), setupState, setupViewModel) {
                                        LanguagePicker(container.stockOps.languageController)
                                    }
                                }
                            }
                        }
                    } // KhaiDLaunchGate
                } // KhaiDTheme
            } // CompositionLocalProvider(LocalCurrencySymbol)
        }
    }

    companion object {
        /**
         * Key of a boolean intent extra. It is read in onCreate and onNewIntent and removed from
         * the intent when the connected flow closes.
         */
        const val EXTRA_CONNECTED_CONSIGNMENT = "connected-consignment"
    }
}
