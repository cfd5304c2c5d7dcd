/*
 * Moves a device from a setup wizard to PIN sign-in and then to the shelf work screen, all inside
 * one Compose tree, and routes hardware barcode scans into the shelf view model. onCreate fetches
 * the shared AppContainer, which supplies every view model and service. Its mutable
 * hardwareScanSink field is the hand-off point for scans: ProvisionedApp installs a sink only
 * while an employee is signed in with settings closed. Codes reach that sink from two sources,
 * keyboard-style scanners through dispatchKeyEvent and the Sunmi service that is started in
 * onResume and stopped in onPause. An idle warning that leads to an auto-lock is driven by two
 * effects, both keyed on sign-in state and the warning flag.
 */
package com.garnevel.shelf

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.ui.KhaiDLaunchGate
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.designsystem.theme.KhaiDTheme
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.i18n.LocalizedActivityLanguage
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.di.AppContainer
import com.garnevel.shelf.ui.Banner
import com.garnevel.shelf.ui.LocalReducedMotion
import com.garnevel.shelf.ui.ShelfPinScreen
import com.garnevel.shelf.ui.ShelfRoot
import com.garnevel.shelf.ui.ShelfViewModel
import com.garnevel.shelf.ui.Tone

/**
 * Shelf's activity — hosts the setup → PIN sign-in → shelf app flow. Holds no
 * business state; everything rides the [ShelfViewModel] loop.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate. dispatchKeyEvent and onPause check isInitialized before touching it.
     */
    internal lateinit var container: AppContainer

    /** Sunmi business-device client — null off-device. Started on resume,
     *  stopped on pause. */
    private var sunmiScanner: SunmiScannerService? = null

    /** HID keyboard→code assembler. Here it gates the device-wide scan sink. */
    private val scanKeys: ScanKeyCapture by lazy {
        // getSystemService may return null, and the lambda then treats the editor as not accepting
        // text. The lambda reads isAcceptingText on every call, so the assembler always sees the
        // current focus.
        val imm = getSystemService(InputMethodManager::class.java)
        ScanKeyCapture(isEditorAcceptingText = { imm?.isAcceptingText == true })
    }

    /**
     * Every resource lookup in this activity goes through the returned context, so strings resolve
     * in the language LanguageController selects from the LiteHost-scoped store.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageController.wrap(newBase, LiteHost.scoped("shelf", "garnevel.shelf.prefs")),
        )
    }

    /**
     * The comparison ignores case, so "Sunmi" and "sunmi" match too. It decides whether onResume
     * starts the scanner service and what ShelfRoot receives as hardwareScanner.
     */
    private fun isSunmi(): Boolean =
        Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

    /**
     * HID hardware-keyboard scanners emit a full code + a trailing Enter with
     * no IME focus. Runs the event through the [ScanKeyCapture] assembler.
     * Gated: only consumes keys while a hardware scan sink is installed (see
     * [ProvisionedApp]'s `DisposableEffect` install/clear of the sink) —
     * otherwise falls through to normal key dispatch untouched.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both guards fall back to normal dispatch. With no sink, for example on the PIN screen or
        // in settings, no key reaches the assembler. For a scanner typing "12" then Enter, each
        // character's key-down goes to onChar, its key-up passes through, and Enter's down and up
        // go to onEnterDown and onEnterUp.
        if (!::container.isInitialized) return super.dispatchKeyEvent(event)
        val sink = container.hardwareScanSink ?: return super.dispatchKeyEvent(event)
        // uptimeMillis is monotonic, so the timestamps the assembler receives are unaffected by
        // wall-clock changes.
        val now = SystemClock.uptimeMillis()
        val outcome = if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) scanKeys.onEnterDown(now) else scanKeys.onEnterUp()
        } else if (event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0) {
            scanKeys.onChar(event.unicodeChar.toChar(), now)
        } else {
            ScanKeyOutcome.PassThrough
        }
        // Deliver and Consume both return true, so keys the assembler claimed never reach the
        // focused view.
        return when (outcome) {
            is ScanKeyOutcome.Deliver -> {
                // The sink is the lambda ProvisionedApp installed, so the code goes to
                // ShelfViewModel.onScan.
                sink(outcome.code)
                true
            }
            ScanKeyOutcome.Consume -> true
            ScanKeyOutcome.PassThrough -> super.dispatchKeyEvent(event)
        }
    }

    /**
     * A new service is created on every resume, and onPause stops and drops it, so at most one
     * runs at a time. The callback reads hardwareScanSink at scan time, so a scan that arrives
     * while no sink is installed is dropped by the safe call.
     */
    override fun onResume() {
        super.onResume()
        if (isSunmi()) {
            sunmiScanner = SunmiScannerService(this, ::normalizeScannedCode).also { svc ->
                svc.start { code -> container.hardwareScanSink?.invoke(code) }
            }
        }
    }

    /**
     * Surrounding whitespace is trimmed, and a blank result becomes null. For example, "  0123 "
     * becomes "0123" and "   " becomes null.
     */
    private fun normalizeScannedCode(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * reset discards any half-assembled code, so characters typed before the pause cannot merge
     * with keys typed after resuming.
     */
    override fun onPause() {
        sunmiScanner?.stop()
        sunmiScanner = null
        if (::container.isInitialized) scanKeys.reset()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opt into the shared KhaiD system bars before super.onCreate.
        applySystemBars()
        super.onCreate(savedInstanceState)
        // The container must be assigned before setContent, because every composable below reads
        // it.
        container = HandheldRuntime.container(application)
        // This snapshot is taken once and passed beside the live collected language value.
        val language = container.stockOps.languageController.language.value
        // Reduce-motion, read off the raw content resolver before the Compose
        // tree exists; provided to the UI via [LocalReducedMotion].
        val reducedMotion = runCatching {
            // A duration scale of exactly 0 means animations are turned off. Any failure reading
            // the setting yields false, meaning motion stays on. The setting is read once per
            // creation, so a later change applies only after the activity is recreated.
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }.getOrDefault(false)
        val shelf = container.shelfViewModel
        setContent {
            LocalizedActivityLanguage(
                container.stockOps.languageController.language.collectAsStateWithLifecycle().value,
                language,
            )
            // This uses plain remember rather than rememberSaveable, so a recreated activity
            // re-reads the flag from the store. Setup completion sets it to true, and a device
            // reset from settings sets it back to false.
            var provisioned by remember {
                mutableStateOf(container.stockOps.provisioningStore.isProvisioned())
            }
            androidx.compose.runtime.CompositionLocalProvider(LocalReducedMotion provides reducedMotion) {
                KhaiDTheme(app = KhaiDApp.Shelf) {
                    val iconPainter = painterResource(R.drawable.khaid_app_mark)
                    val appName = stringResource(R.string.app_name)
                    // This is null until the device is provisioned, and the gate then shows no
                    // subtitle.
                    val storeName = container.stockOps.provisioningStore.credentials()?.storeName
                    KhaiDLaunchGate(
                        appMark = iconPainter,
                        appName = appName,
                        subtitle = storeName,
                        controller = container.updateController,
                    ) {
                    Surface(
                        modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true },
                    ) {
                        // The flag is saveable, so an open settings screen survives rotation and
                        // recreation.
                        var settingsOpen by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .fillMaxSize()
                                // Keep every gate clear of the status bar / nav bar:
                                // under edge-to-edge they draw into the cutouts,
                                // hiding the PIN keypad and wizard controls.
                                .systemBarsPadding()
                                .pointerInput(Unit) {
                                    // Any touch counts as session activity.
                                    awaitEachGesture {
                                        // requireUnconsumed = false makes taps that buttons or the
                                        // keypad consume still count as activity. Only the first
                                        // down of each gesture touches the session.
                                        awaitFirstDown(requireUnconsumed = false)
                                        container.stockOps.session.touch()
                                    }
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                        if (provisioned) {
                            ProvisionedApp(
                                shelfVm = shelf,
                                settingsOpen = settingsOpen,
                                onSettings = { settingsOpen = it },
                                onDeviceReset = { provisioned = false },
                            )
                        } else {
                            // Shared setup wizard with Shelf's required role.
                            val setupVm = remember {
                                // The view model is remembered, so recomposition keeps one setup
                                // session. It is created with the single role ShelfRestock.
                                container.stockOps.setupViewModel(setOf("ShelfRestock"))
                            }
                            val setupState by setupVm.state.collectAsStateWithLifecycle()
                            // Keying on provisioned makes this run when the wizard reports
                            // completion. The local flag flips first, which swaps in
                            // ProvisionedApp, and then onProvisionedHandled acknowledges the
                            // event.
                            androidx.compose.runtime.LaunchedEffect(setupState.provisioned) {
                                if (setupState.provisioned) {
                                    provisioned = true
                                    setupVm.onProvisionedHandled()
                                }
                            }
                            SetupScreen(
                                brand = stringResource(R.string.app_name),
                                state = setupState,
                                vm = setupVm,
                                languagePicker = { LanguagePicker(container.stockOps.languageController) },
                            )
                        }
                        }
                    } // end Surface
                    } // end KhaiDLaunchGate content
                }
            }
        }
    }

    /**
     * Chooses between settings, the PIN gate and the work screen, and also owns the scan-sink
     * installation and the idle-warning dialog.
     */
    @Composable
    private fun ProvisionedApp(
        shelfVm: ShelfViewModel,
        settingsOpen: Boolean,
        onSettings: (Boolean) -> Unit,
        onDeviceReset: () -> Unit,
    ) {
        val session = container.stockOps.session
        val employeeState = session.employee.collectAsStateWithLifecycle()
        val onlineFlow = container.network.online.collectAsStateWithLifecycle()
        // The credentials are read once while ProvisionedApp stays in composition. Later changes
        // appear only after it leaves composition and returns.
        val credentials = remember { container.stockOps.provisioningStore.credentials() }
        val appState by shelfVm.state.collectAsStateWithLifecycle()

        // Thread connectivity into the engine.
        androidx.compose.runtime.LaunchedEffect(onlineFlow.value) { provisionedAppSetOnline(shelfVm, onlineFlow) }

        // Thread the signed-in employee into the engine whenever the proven
        // identity changes.
        val provenId = employeeState.value?.employeeId
        // The key is only the employee id, so the effect re-runs on sign-in, sign-out (the id
        // becomes null) or a change of employee, not on other employee field updates.
        androidx.compose.runtime.LaunchedEffect(provenId) { provisionedAppSignIn(shelfVm, employeeState) }

        // Route a hardware barcode scan into the view model — but ONLY on the
        // signed-in work screen with settings closed.
        androidx.compose.runtime.DisposableEffect(employeeState.value != null, settingsOpen) {
            // Each key change disposes the previous effect, clearing the sink, before installing
            // the next one. The sink is therefore null on the PIN screen and in settings, and
            // dispatchKeyEvent then passes keys through untouched.
            container.hardwareScanSink =
                if (employeeState.value != null && !settingsOpen) { code -> shelfVm.onScan(code) }
                else null
            onDispose { container.hardwareScanSink = null }
        }

        // Idle auto-lock warning. Only runs while an employee is signed in.
        // Opening the dialog stops the loop (the key changes), so it doesn't
        // keep ticking under the modal; dismissing restarts it.
        val idleWarningState = remember { mutableStateOf(false) }
        var idleWarning by idleWarningState
        // The starting value of 30 is overwritten from IDLE_WARNING_BEFORE_LOCK just before the
        // dialog opens.
        val warningRemainingState = remember { mutableStateOf(30) }
        var warningRemaining by warningRemainingState
        // The loop checks every 10 seconds, so the warning can appear up to 10 seconds after the
        // threshold. For example, with a 5-minute timeout and a 30-second lead, warnAt is 4.5
        // minutes, and the first check after that much inactivity sets the countdown to 30 and
        // opens the dialog.
        androidx.compose.runtime.LaunchedEffect(employeeState.value != null, idleWarning) {
            if (employeeState.value != null && !idleWarning) {
                while (true) {
                    kotlinx.coroutines.delay(10_000)
                    val warnAt =
                        session.inactivityTimeout - com.garnevel.core.stockops.session.StockOpsSession.IDLE_WARNING_BEFORE_LOCK
                    if (session.isIdle(warnAt)) {
                        warningRemaining =
                            com.garnevel.core.stockops.session.StockOpsSession.IDLE_WARNING_BEFORE_LOCK.inWholeSeconds
                                .toInt()
                        idleWarning = true
                        break
                    }
                }
            }
        }

        // The open warning counts down and locks; a lock or sign-out clears it.
        androidx.compose.runtime.LaunchedEffect(employeeState.value != null, idleWarning) {
            // This effect shares its keys with the polling loop, so only one of the two acts at a
            // time. It hands the state holders themselves to the watcher, so the watcher can
            // update the countdown and the flag.
            if (idleWarning || employeeState.value == null) {
                provisionedAppIdleWatch(session, employeeState, idleWarningState, warningRemainingState)
            }
        }

        when {
            // This branch is checked first, so settings win over both the PIN gate and the work
            // screen.
            settingsOpen -> {
                // Back from Settings returns to the previous screen instead of
                // Android's default.
                androidx.activity.compose.BackHandler { onSettings(false) }
                com.garnevel.core.stockops.settings.StockOpsSettingsScreen(
                    vm = container.settingsViewModel,
                    updateController = container.updateController,
                    installedVersion = AppVersion.full,
                    languageController = container.stockOps.languageController,
                    onBack = { onSettings(false) },
                    onDeviceReset = {
                        onSettings(false)
                        session.signOut()
                        onDeviceReset()
                    },
                )
            }
            // This branch is reached when no employee is signed in, so the PIN keypad is shown.
            employeeState.value == null -> {
                // Once any employee has signed in, consume back at the PIN gate.
                androidx.activity.compose.BackHandler(enabled = session.hasEverSignedIn) {}
                val entryPinViewModel = container.entryPinViewModel
                // Only Waiting actions are kept. groupBy preserves the order in which each name
                // first appears. For example, waiting actions by A, B and A again give A with 2
                // actions, then B with 1.
                val signInToSend = appState.actions
                    .filter { it.status == com.garnevel.shelf.queue.ActionStatus.Waiting }
                    .groupBy { it.employeeName }
                val pinState by entryPinViewModel.state.collectAsStateWithLifecycle()
                // The keypad callbacks are built from entryPinViewModel, so PIN state lives in
                // that view model and not in this composition.
                ShelfPinScreen(
                    state = pinState,
                    onDigit = ProvisionedAppOnDigit(entryPinViewModel),
                    onDelete = ProvisionedAppOnDelete(entryPinViewModel),
                    onClear = ProvisionedAppOnClear(entryPinViewModel),
                    appMark = painterResource(R.drawable.khaid_app_mark),
                    appName = stringResource(R.string.app_name),
                    storeName = credentials?.storeName ?: credentials?.orgName ?: "",
                    onOpenSettings = { onSettings(true) },
                    onAppear = ProvisionedAppOnAppear(entryPinViewModel),
                    topStrip = {
                        // One banner per employee with waiting actions, in
                        // first-seen order.
                        com.garnevel.core.appupdate.ui.UpdateReminderHost(container.updateController)
                        com.garnevel.core.appupdate.ui.KhaiDUpdateStrip(
                            controller = container.updateController,
                            modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp),
                        )
                        Column(
                            modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // actions.size both picks the plural form and fills the count
                            // placeholder, after the employee name.
                            signInToSend.forEach { (name, actions) ->
                                Banner(
                                    message = androidx.compose.ui.res.pluralStringResource(
                                        R.plurals.shelf_sign_in_to_send,
                                        actions.size,
                                        name,
                                        actions.size,
                                    ),
                                    tone = Tone.Pending,
                                    modifier = androidx.compose.ui.Modifier.automationId("signInToSend"),
                                )
                            }
                        }
                    },
                    demoRoster = container.stockOps.demoRoster(),
                )
            }
            else -> ShelfRoot(
                vm = shelfVm,
                hardwareScanner = isSunmi(),
                languageController = container.stockOps.languageController,
                version = AppVersion.full,
                deviceName = credentials?.deviceName ?: Build.MODEL,
                imageBaseUrl = credentials?.baseUrl,
                onOpenSettings = { onSettings(true) },
                onLock = ProvisionedAppLockSession(session),
                onSignOut = {
                    // The settings surface's own End-session: drop the staged
                    // batch + PIN session.
                    shelfVm.signOut()
                    session.signOut()
                },
            )
        }

        // The empty onDismissRequest keeps an outside tap or Back from closing the dialog.
        // Continue touches the session before clearing the flag, and clearing the flag changes the
        // effect keys, which restarts the polling loop from fresh activity.
        if (idleWarning) {
            AlertDialog(
                onDismissRequest = { /* decision is explicit — keep the session or lock now */ },
                confirmButton = {
                    androidx.compose.material3.TextButton(
                        onClick = { session.touch(); idleWarning = false },
                        modifier = Modifier.automationId("idleContinue"),
                        content = ComposableSingletonsMainActivity.idleContinue,
                    )
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(
                        onClick = ProvisionedAppLock(session),
                        modifier = Modifier.automationId("idleLockNow"),
                        content = ComposableSingletonsMainActivity.idleLock,
                    )
                },
                title = ComposableSingletonsMainActivity.idleTitle,
                text = {
                    androidx.compose.material3.Text(
                        stringResource(
                            com.garnevel.core.stockops.R.string.stockops_idle_body,
                            warningRemaining,
                        ),
                    )
                },
            )
        }
    }
}
