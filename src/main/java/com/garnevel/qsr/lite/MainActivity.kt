/*
 * Hosts the counter app's single activity, and Compose UI is built inside it. The base context is
 * wrapped in the stored language, and the screen applies a zoom-scaled density and country-based
 * money and tax locals. The whole app sits behind an update gate, with the navigation host above a
 * shared tab bar. Hardware key events are filtered through ScanKeyCapture, and finished scan codes
 * go to the container's scan sink. attachBaseContext runs before onCreate assigns the container,
 * so later callbacks check that it is initialized before using it.
 */
package com.garnevel.qsr.lite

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
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.LocalTaxLabel
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.components.taxLabelForCountry
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHost
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.ui.AppNav
import com.garnevel.qsr.lite.ui.CounterTabBar

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; onStart, onStop and dispatchKeyEvent check ::container.isInitialized
     * before touching it.
     */
    private lateinit var container: AppContainer

    // Hardware-scanner capture. The InputMethodManager is resolved lazily,
    // on first use.
    private val inputMethods: InputMethodManager? by lazy {
        // getSystemService can return null, and the capture lambda then compares against true, so
        // a missing manager counts as no editor accepting text.
        getSystemService(InputMethodManager::class.java)
    }

    // acceptingText is true whenever an editable input currently has an
    // active keyboard-input connection.
    private val scanKeys = ScanKeyCapture(isEditorAcceptingText = {
        inputMethods?.isAcceptingText == true
    })

    /**
     * Runs before onCreate, so the container is fetched from the application context rather than
     * the field, and the language is read once, synchronously, from the current state value.
     */
    override fun attachBaseContext(newBase: Context) {
        val container = QsrLiteMode.container(newBase.applicationContext)
        val lang = container.languageController.language.value
        super.attachBaseContext(LanguageController.wrapIn(newBase, lang))
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        // Lite is an always-on counter device: keep the screen awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        container = QsrLiteMode.container(this)
        // Captured as a plain value in the composition lambda, so a later change in the
        // provisioning store reaches AppNav only after the activity is recreated.
        val provisioned = container.provisioningStore.isProvisioned()
        // One-time sign-up PIN handed over via the launch intent. Read once
        // here, then removed from the intent.
        val signUpPin = intent?.getStringExtra("khaidlite.signUpPin")
        // Removing the extra means any later read of this intent gets null, so the PIN is passed
        // to AppNav from this creation only.
        intent?.removeExtra("khaidlite.signUpPin")

        // Language the activity was created with; a change recreates it so the
        // base context is re-wrapped with the new locale.
        val createdLanguage = container.languageController.language.value
        setContent {
            val language by container.languageController.language.collectAsStateWithLifecycle()
            // The effect also runs on first composition, where language equals createdLanguage and
            // nothing happens. When the flow later emits a different value, recreate() runs
            // attachBaseContext again with the new language.
            LaunchedEffect(language) {
                if (language != createdLanguage) {
                    recreate()
                }
            }
            val country by container.country.collectAsStateWithLifecycle()
            val moneySettings by container.moneySettings.collectAsStateWithLifecycle()
            val zoomScale by container.zoomController.scale.collectAsStateWithLifecycle()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this) {
            LocalizedApp(language) {
                LiteTheme(palette = LitePalette.fnb) {
                    // Zoom scales the density; currency/tax locals follow the country.
                    val baseDensity = LocalDensity.current
                    // With a base density of 2.0 and zoomScale 1.25, layouts use 2.5, so every dp
                    // size grows by a quarter. Text in sp grows too, because sp converts to pixels
                    // through density times fontScale.
                    CompositionLocalProvider(
                        LocalDensity provides Density(baseDensity.density * zoomScale, baseDensity.fontScale),
                        LocalCurrencySymbol provides currencySymbolForCountry(country),
                        LocalMoneyDecimalPlaces provides moneySettings.resolve(country).decimalPlaces,
                        LocalTaxLabel provides taxLabelForCountry(country),
                    ) {
                        // testTagsAsResourceId exposes Compose test tags as view resource IDs to
                        // UI automation tools.
                        Surface(modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
                            Box(Modifier.fillMaxSize().systemBarsPadding()) {
                                // Gates the entire app behind the update check.
                                UpdateRequiredGate(
                                    controller = container.updateController,
                                ) {
                                    // Created here rather than inside AppNav so that AppNav,
                                    // through navControllerOverride, and CounterTabBar drive the
                                    // same navigation stack.
                                    val navController = rememberNavController()
                                    Column(modifier = Modifier.fillMaxSize()) {
                                        // weight(1f) gives the content all the height left after
                                        // the tab bar is measured.
                                        Box(Modifier.weight(1f)) {
                                            // Application-scoped orders coordinator wrapping
                                            // AppNav so every route observes the same instance.
                                            LiteFnbOrdersHost(hub = container.liteOrders) {
                                                AppNav(
                                                    container = container,
                                                    provisioned = provisioned,
                                                    signUpPin = signUpPin,
                                                    navControllerOverride = navController,
                                                )
                                            }
                                        }
                                        // Global counter tab bar below the content.
                                        CounterTabBar(container = container, navController = navController)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            }
        }
    }

    /**
     * Pairs with onStop: the orders hub is told it is in the foreground on every start, and the
     * catalog refresh is triggered at the same time.
     */
    override fun onStart() {
        super.onStart()
        if (::container.isInitialized) {
            container.foregroundCatalogRefresh.onForeground()
            container.liteOrders.setForeground(true)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::container.isInitialized) container.liteOrders.setForeground(false)
    }

    // Activity.dispatchKeyEvent is offered every key event before any View
    // in the hierarchy sees it, so consuming a scan keystroke here keeps it
    // away from the focused field.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Scan handling applies only when the container exists and exposes a sink; otherwise every
        // event goes straight to the default dispatch.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val outcome = when {
                // Enter presses report their down time, and Enter releases report nothing extra.
                // Other key-downs with a nonzero unicodeChar go to onChar with their time. Keys
                // without a character, and all character key-ups, pass through.
                isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                    scanKeys.onChar(event.unicodeChar.toChar(), event.eventTime)
                else -> ScanKeyOutcome.PassThrough
            }
            when (outcome) {
                is ScanKeyOutcome.Deliver -> { sink(outcome.code); return true }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> {}
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // Calls reset on every pause, so the capture starts from a cleared state once key events
        // resume.
        scanKeys.reset()
    }
}
