/*
 * Hosts the lite coffee app in a single Compose activity that also captures barcode scanner
 * keystrokes. Its context is wrapped for the stored language before creation. onCreate caches the
 * shared container, reads provisioning and a one-time sign-up PIN, then builds a tree of
 * composition locals (language, palette, zoomed density, currency, decimal places, tax label)
 * around an update gate, the orders host, navigation and a tab bar. Each key event passes through
 * ScanKeyCapture while the container exposes a scan sink. The start, stop and pause callbacks
 * toggle the orders' foreground state, refresh the catalog and clear partial scans.
 */
package com.garnevel.coffee.lite

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.coffee.lite.ui.AppNav
import com.garnevel.coffee.lite.ui.CounterTabBar
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHost
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.core.setupui.launch.LaunchLinkHost
import com.garnevel.core.setupui.launch.LaunchLinkOverlay

class MainActivity : ComponentActivity() {

    /**
     * Stays null until onCreate runs; key dispatch and the lifecycle callbacks reach it through
     * safe calls, so they do nothing while it is unset.
     */
    private var container: AppContainer? = null

    /**
     * Lazy because field initializers run before attachBaseContext, when no system service can be
     * fetched yet; the first key event triggers the lookup instead.
     */
    private val inputMethods by lazy { getSystemService(InputMethodManager::class.java) }

    /** Barcode keyboard-wedge capture; keys pass through while an IME is accepting text. */
    private val scanKeys = ScanKeyCapture(isEditorAcceptingText = { inputMethods?.isAcceptingText == true })

    /**
     * Runs before onCreate, so every resource lookup in this activity, including those made under
     * setContent, goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageController.wrap(newBase, "garnevel.lite.prefs"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)

        // Keep the screen on while the app is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Kept in a field so dispatchKeyEvent, onStart and onStop can reach the same container.
        val app = CoffeeLiteMode.container(this)
        container = app

        // Read once per activity instance; a later change takes effect in AppNav only after the
        // activity is recreated.
        val startProvisioned = app.provisioningStore.isProvisioned()
        // Sign-up PIN passed in the launch intent; consumed once.
        val signUpPin = intent?.getStringExtra("khaidlite.signUpPin")
        // recreate() reuses this same intent, so removing the extra makes the relaunched activity
        // read null and AppNav receives the PIN only once.
        intent?.removeExtra("khaidlite.signUpPin")
        val language = app.languageController
        // Snapshot used by the LaunchedEffect below: on the first composition the two values match
        // and nothing happens. After a switch the key changes, the values differ and the activity
        // recreates. The new instance takes a fresh snapshot that matches, so it does not loop.
        val appliedAtStart = language.language.value

        setContent {
            val appLanguage by language.language.collectAsStateWithLifecycle()
            // Relaunch when the effective language changes so resources
            // re-resolve.
            LaunchedEffect(appLanguage) {
                if (appLanguage != appliedAtStart) recreate()
            }
            val country by app.country.collectAsStateWithLifecycle()
            // Decimal places come from resolving these settings against the current country, so a
            // change to either value recomposes the money locals.
            val moneySettings by app.moneySettings.collectAsStateWithLifecycle()
            val zoom by app.zoomController.scale.collectAsStateWithLifecycle()
            // Gives composables that launch activity results this activity's registry.
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides this,
            ) {
                LocalizedApp(language = appLanguage) {
                    // Lite FNB palette.
                    LiteTheme(palette = LitePalette.fnb) {
                        // Region + money preferences read by the shared money
                        // composables.
                        //
                        // The display zoom multiplies the density via
                        // LocalDensity so every dp-sized element scales.
                        CompositionLocalProvider(
                            androidx.compose.ui.platform.LocalDensity provides
                                androidx.compose.ui.unit.Density(
                                    androidx.compose.ui.platform.LocalDensity.current.density * zoom,
                                    androidx.compose.ui.platform.LocalDensity.current.fontScale,
                                ),
                            com.garnevel.core.designsystem.components.LocalCurrencySymbol provides
                                com.garnevel.core.designsystem.components.currencySymbolForCountry(country),
                            com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces provides
                                moneySettings.resolve(country).decimalPlaces,
                            com.garnevel.core.designsystem.components.LocalTaxLabel provides
                                com.garnevel.core.designsystem.components.taxLabelForCountry(country),
                        ) {
                        // Everything below sees the zoomed density. With a device density of 2.0
                        // and zoom 1.25, 16.dp lays out as 40 px instead of 32 px. fontScale is
                        // kept, but sp also multiplies by density, so text grows by the same
                        // factor.
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .semantics { testTagsAsResourceId = true },
                        ) {
                            // The overlay is declared after the gate, so it draws above it. It
                            // appears only when the application implements LaunchLinkHost and has
                            // a non-null handler.
                            Box(Modifier.fillMaxSize().systemBarsPadding()) {
                                // Hard update gate around everything: an
                                // outdated install is blocked before any
                                // app screen runs.
                                UpdateRequiredGate(controller = app.updateController) {
                                    // Created inside the gate and shared by AppNav and
                                    // CounterTabBar, so the tab bar navigates the same back stack
                                    // the screens use.
                                    val nav = rememberNavController()
                                    // The weighted box takes whatever height the tab bar leaves,
                                    // keeping the bar pinned at the bottom.
                                    Column(Modifier.fillMaxSize()) {
                                        // The orders surface is hosted via
                                        // LiteFnbOrdersHost around the
                                        // navigation.
                                        Box(Modifier.weight(1f)) {
                                            LiteFnbOrdersHost(hub = app.liteOrders) {
                                                AppNav(
                                                    app,
                                                    startProvisioned = startProvisioned,
                                                    handedSignUpPin = signUpPin,
                                                    nav = nav,
                                                )
                                            }
                                        }
                                        // Counter tab bar, always visible
                                        // below the active screen.
                                        CounterTabBar(app, nav)
                                    }
                                }
                                // A launch link's progress and failure, drawn over the app.
                                (application as? LaunchLinkHost)?.launchLinkHandler?.let { LaunchLinkOverlay(handler = it) }
                            }
                        }
                        } // end CompositionLocalProvider (money prefs)
                    }
                }
            }
        }
    }

    // Routes hardware scanner keystrokes to the container's scan sink when
    // one is set.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no sink set, ScanKeyCapture receives nothing and every key goes straight to the
        // normal dispatch.
        val sink = container?.hardwareScanSink
        if (sink != null) {
            // Either Enter key ends a scan; its down and up events are reported separately to the
            // capture.
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            // Non-printing keys have unicodeChar 0 and fall to PassThrough, as do key-up events
            // for ordinary characters.
            val outcome = when {
                isEnter && event.action == KeyEvent.ACTION_DOWN ->
                    scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP ->
                    scanKeys.onEnterUp()
                // Only key DOWN events carrying a character feed the buffer.
                event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                    scanKeys.onChar(event.unicodeChar.toChar(), event.eventTime)
                else -> ScanKeyOutcome.PassThrough
            }
            // Deliver hands the finished code to the sink and swallows the key. Consume swallows
            // it without delivering anything. PassThrough lets the regular view hierarchy handle
            // it.
            val consumed = when (outcome) {
                is ScanKeyOutcome.Deliver -> {
                    sink(outcome.code)
                    true
                }
                ScanKeyOutcome.Consume -> true
                ScanKeyOutcome.PassThrough -> false
            }
            if (consumed) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Paired with onStop below, so the orders hub is marked foreground exactly while the activity
     * is started.
     */
    override fun onStart() {
        super.onStart()
        container?.let { app ->
            // Re-check the remote catalog on every foreground.
            app.foregroundCatalogRefresh.onForeground()
            // Orders follow the same foreground state.
            app.liteOrders.setForeground(true)
        }
    }

    override fun onStop() {
        super.onStop()
        // Orders leave the foreground state while the activity is stopped.
        container?.liteOrders?.setForeground(false)
    }

    /**
     * Pause precedes stop. Without this reset, characters buffered before leaving could be
     * prefixed to the first scan after returning.
     */
    override fun onPause() {
        super.onPause()
        // Drop any partially captured scan when the activity is paused.
        scanKeys.reset()
    }
}
