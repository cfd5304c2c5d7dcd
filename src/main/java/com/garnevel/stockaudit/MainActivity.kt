/*
 * Hosts the whole stock audit app in one activity, and also turns scanner keystrokes into scan
 * codes. The activity's context is localized first. Then dispatchKeyEvent sorts each key through
 * the ScanKeyCapture and hands finished codes to the container's sink. onCreate builds the Compose
 * tree: theme, currency symbol, launch gate, then one of setup, audit or settings. The container
 * field is shared by both paths and is only set in onCreate, so key routing stays off until then.
 * Two flags pick the screen: provisioned (store, setup, device reset) and settingsOpen (audit
 * screen, settings).
 */
package com.garnevel.stockaudit

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.ui.KhaiDLaunchGate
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
import com.garnevel.core.stockops.settings.StockOpsSettingsScreen
import com.garnevel.stockaudit.di.AppContainer
import com.garnevel.stockaudit.ui.StockAuditScreen

/**
 * Single activity hosting the stock audit wizard, its setup and its settings,
 * behind the app update launch gate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set once in onCreate. Until then the isInitialized check in dispatchKeyEvent leaves every
     * key to the default handling.
     */
    private lateinit var container: AppContainer

    // Hardware scanners act as keyboards: their key events are captured in
    // dispatchKeyEvent and delivered to the container's hardware scan sink;
    // other keys pass through untouched.
    private val inputMethods by lazy { getSystemService(InputMethodManager::class.java) }
    /**
     * The predicate is false when the input method service is missing or no editor is taking text.
     * ScanKeyCapture gets this predicate as its only argument.
     */
    private val scanKeys = ScanKeyCapture({ inputMethods?.isAcceptingText == true })

    // [LanguageController] owns the chosen UI language; this wrap localizes the
    // activity with the app's own scoped preferences before any view is inflated.
    override fun attachBaseContext(newBase: Context) {
        // The wrapped context comes from the LanguageController with the app's own scoped store,
        // so resources resolve in the stored language from the start.
        super.attachBaseContext(
            LanguageController.wrap(newBase, LiteHost.scoped("audit", "garnevel.stockaudit.prefs")),
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // No sink before onCreate, or if the container offers none: the whole routing block is
        // skipped.
        val sink = if (this::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            // Enter and numpad Enter are treated alike, as the end of a code.
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            // Enter down carries its event time and Enter up carries nothing. Other key downs go
            // to onChar only when they map to a character; unicodeChar is 0 otherwise. Every other
            // event, such as a non-Enter key up, passes through unchanged.
            val outcome = when {
                isEnter && event.action == KeyEvent.ACTION_DOWN ->
                    scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP ->
                    scanKeys.onEnterUp()
                event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                    scanKeys.onChar(event.unicodeChar.toChar(), event.eventTime)
                else -> ScanKeyOutcome.PassThrough
            }
            // Deliver sends the code to the sink and swallows the key. Consume swallows it without
            // sending anything. PassThrough falls to the default dispatch below.
            when (outcome) {
                is ScanKeyOutcome.Deliver -> {
                    sink(outcome.code)
                    return true
                }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, after super.onPause, so the capture starts from reset state when
        // keys arrive again.
        scanKeys.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is alive.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val app = application
        // After this line dispatchKeyEvent can start routing keys to the hardware scan sink.
        container = HandheldRuntime.container(app)

        val languageController = container.stockOps.languageController
        // Read once, synchronously, before composition. It is passed with the collected flow value
        // so the first frame already has a language tag.
        val initialTag = languageController.language.value // seed before compose
        setContent {
            LocalizedActivityLanguage(
                languageController.language.collectAsStateWithLifecycle().value,
                initialTag,
            )
            // Seeded from the provisioning store with remember, not rememberSaveable, so a
            // recreated activity reads the store again. Setup completion sets it to true and a
            // device reset sets it to false.
            var provisioned by remember {
                mutableStateOf(container.stockOps.provisioningStore.isProvisioned())
            }
        // When the country flow emits a new value, this recomposes and the currency symbol
        // provided below is recomputed.
        val country by container.stockOps.country.collectAsStateWithLifecycle()
        KhaiDTheme(KhaiDApp.Audit) {
            // The currency helper and every price text below read the
            // provisioned country instead of hardcoding a currency.
            CompositionLocalProvider(
                LocalCurrencySymbol provides currencySymbolForCountry(country),
            ) {
            // testTagsAsResourceId exposes Compose test tags as resource ids to UI automation
            // tools.
            Surface(
                modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true },
            ) {
                // The settings overlay, opened from the audit screen.
                // rememberSaveable: the overlay survives recreation
                // instead of silently closing.
                var settingsOpen by rememberSaveable { mutableStateOf(false) }
                // The update launch gate wraps the whole app content.
                KhaiDLaunchGate(
                    painterResource(R.drawable.khaid_app_mark),
                    stringResource(R.string.app_name),
                    null,
                    container.updateController,
                ) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                        // Not provisioned shows setup. Provisioned shows settings while the
                        // overlay is open, and the audit screen otherwise.
                        if (provisioned) {
                            if (settingsOpen) {
                                // Registered only while settings are shown, so system back closes
                                // the overlay instead of reaching the audit screen's back, which
                                // finishes the activity.
                                BackHandler { settingsOpen = false }
                                StockOpsSettingsScreen(
                                    vm = container.settingsViewModel,
                                    updateController = container.updateController,
                                    installedVersion = AppVersion.full,
                                    languageController = container.stockOps.languageController,
                                    onBack = { settingsOpen = false },
                                    // Resetting closes settings and returns to setup.
                                    onDeviceReset = {
                                        settingsOpen = false
                                        provisioned = false
                                    },
                                )
                            } else {
                                StockAuditScreen(
                                    viewModel = container.stockAuditViewModel,
                                    onOpenSettings = { settingsOpen = true },
                                    // The wizard is the whole app: back closes it.
                                    onBack = { finish() },
                                )
                            }
                        } else {
                            // Remembered so one setup view model lives for as long as this branch
                            // stays in composition.
                            val setupViewModel = remember {
                                container.stockOps.setupViewModel(setOf("StockAudit"))
                            }
                            val setup by setupViewModel.state.collectAsStateWithLifecycle()
                            // Keyed on the flag, so it reruns only when the flag changes. Setting
                            // provisioned swaps this branch for the audit screen, and
                            // onProvisionedHandled acknowledges the event to the view model.
                            LaunchedEffect(setup.provisioned) {
                                if (setup.provisioned) {
                                    provisioned = true
                                    setupViewModel.onProvisionedHandled()
                                }
                            }
                            SetupScreen(
                                brand = stringResource(R.string.app_name),
                                state = setup,
                                vm = setupViewModel,
                                languagePicker = {
                                    LanguagePicker(
                                        controller = container.stockOps.languageController,
                                    )
                                },
                            )
                        }
                    }
                } // KhaiDLaunchGate
            }
            }
            }
        }
    }
}
