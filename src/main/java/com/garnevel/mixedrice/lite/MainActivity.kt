package com.garnevel.mixedrice.lite

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.LocalTaxLabel
import com.garnevel.core.designsystem.components.taxLabelForCountry
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHost
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.AppNav
import com.garnevel.mixedrice.lite.ui.CounterTabBar

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped with the stored language, so resources resolve in that
        // language before any UI is built.
        super.attachBaseContext(LanguageController.wrap(newBase, "garnevel.lite.prefs"))
    }

    /**
     * This is lazy because getSystemService needs the base context, which does not exist when
     * field initializers run. A null manager is treated as "no text field focused".
     */
    private val inputMethods: InputMethodManager? by lazy {
        getSystemService(InputMethodManager::class.java)
    }
    private val scanKeys = ScanKeyCapture(
        isEditorAcceptingText = { inputMethods?.isAcceptingText ?: false },
    )

    private lateinit var container: AppContainer

    /**
     * Route hardware-scanner keystrokes to the app's scan pipeline; everything else falls through
     * to normal dispatch. Barcode scanners are keyboard-wedge devices that "type" the scan then
     * press Enter, so a *consecutive burst* of printable keys ending in Enter is a scan; manual
     * typing pauses and a focused EditText means the user is editing a field, so those pass through.
     * See [ScanKeyCapture] for the decision rules.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key events can arrive before onCreate assigns container; until then no scan handling
        // happens and every key goes to normal dispatch.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val outcome = when {
                // Enter is routed to scanKeys on both its down and up edges, while other keys are
                // routed only on ACTION_DOWN.
                isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                event.action == KeyEvent.ACTION_DOWN -> {
                    val unicode = event.unicodeChar
                    // A unicodeChar of 0 means the key has no printable character (arrows,
                    // modifiers, function keys), so it passes through without touching the scan
                    // buffer.
                    if (unicode != 0) scanKeys.onChar(unicode.toChar(), event.eventTime)
                    else ScanKeyOutcome.PassThrough
                }
                else -> ScanKeyOutcome.PassThrough
            }
            when (outcome) {
                is ScanKeyOutcome.Deliver -> {
                    // Returning true keeps a delivered scan from also reaching the focused view as
                    // typed text.
                    sink(outcome.code)
                    return true
                }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        if (::container.isInitialized) {
            // Refresh the catalogue when the app comes back to the foreground.
            container.foregroundCatalogRefresh.onForeground()
            // Tell the orders module the app is in the foreground.
            container.liteOrders.setForeground(true)
        }
    }

    override fun onStop() {
        super.onStop()
        // This is paired with setForeground(true) in onStart.
        if (::container.isInitialized) container.liteOrders.setForeground(false)
    }

    override fun onPause() {
        super.onPause()
        // Any keydown buffered mid-burst is now stale (focus likely moved to a field); clear it so
        // it can't merge into the next burst and misfire a scan.
        scanKeys.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)

        // Keep the screen on while the app is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mode = CampurLiteMode
        container = mode.container(this)
        val provisioned = container.provisioningStore.isProvisioned()
        // The extra is read once and then removed from the Activity's intent, so a later
        // recreate(), such as after a language change, sees no sign-up PIN hint.
        val signUpPinHint = intent?.getStringExtra("khaidlite.signUpPin")
        intent?.removeExtra("khaidlite.signUpPin")

        // Snapshot the language the Activity's context was wrapped with. If the user picks a different
        // one mid-session, we recreate() once so the new context takes.
        val initialLanguage = container.languageController.language.value

        setContent {
            val language by container.languageController.language.collectAsStateWithLifecycle()
            // On first composition the language equals the snapshot, so this only recreates after
            // a real change.
            LaunchedEffect(language) { if (language != initialLanguage) recreate() }
            val countryCode by container.country.collectAsStateWithLifecycle()
            val moneySettings by container.moneySettings.collectAsStateWithLifecycle()
            val uiZoom by container.zoomController.scale.collectAsStateWithLifecycle()
            // This lets composables further down register activity-result launchers against this
            // Activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this) {
            // Apply the chosen language to the composed UI.
            LocalizedApp(language) {
            LiteTheme(palette = LitePalette.fnb) {
                val density = LocalDensity.current
                CompositionLocalProvider(
                    LocalDensity provides Density(density.density * uiZoom, density.fontScale),
                    LocalCurrencySymbol provides currencySymbolForCountry(countryCode),
                    LocalMoneyDecimalPlaces provides moneySettings.resolve(countryCode).decimalPlaces,
                    LocalTaxLabel provides taxLabelForCountry(countryCode),
                ) {
                    Surface(
                        // testTagsAsResourceId: so UiAutomator can find elements by their
                        // Compose testTag. Applied here at the app root so every test tag resolves.
                        modifier = Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                            testTagsAsResourceId = true
                        },
                    ) {
                        Box(Modifier.fillMaxSize().systemBarsPadding()) {
                            // "Update required" gate over the whole app.
                            UpdateRequiredGate(container.updateController) {
                                // A single navController is shared by AppNav and CounterTabBar so
                                // the tab bar drives the same back stack.
                                val navController = rememberNavController()
                                // App content above, counter tab bar below.
                                Column(Modifier.fillMaxSize()) {
                                    // The orders host wraps only the content, not the tab bar.
                                    Box(Modifier.weight(1f)) {
                                        LiteFnbOrdersHost(container.liteOrders) {
                                            AppNav(container, provisioned, signUpPinHint, navController)
                                        }
                                    }
                                    CounterTabBar(container, navController)
                                }
                            }
                        }
                    }
                }
            }
            } // LocalizedApp
            } // CompositionLocalProvider
        }
    }
}
