package com.garnevel.fullservice.lite

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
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
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.ui.AppNav
import com.garnevel.fullservice.lite.ui.CounterTabBar
import androidx.activity.ComponentActivity

/**
 * Single-activity host. Wraps the nav graph in every theme / locale / currency
 * / size `CompositionLocal` the design system expects, using the
 * [LitePalette.fnb] palette.
 */
class MainActivity : ComponentActivity() {

    private lateinit var container: AppContainer

    /**
     * Resolved lazily and used by the scan capture to tell whether a text
     * field is currently accepting input.
     */
    private val inputMethods: InputMethodManager? by lazy {
        // getSystemService may return null; the scan capture then treats no field as accepting
        // text.
        getSystemService(InputMethodManager::class.java)
    }

    /** Raw "keyboard wedge" scan capture shared across consecutive key events. */
    private val scanKeys: ScanKeyCapture = ScanKeyCapture(
        { inputMethods?.isAcceptingText() ?: false },
    )

    /**
     * Wrap the base context with the [LanguageController] so resources resolve
     * in the saved language before `onCreate` runs.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageController.wrap(newBase, "garnevel.lite.prefs"))
    }

    override fun onStart() {
        super.onStart()
        // onStart can run without a container if onCreate did not finish assigning it, so the
        // foreground calls are skipped then.
        if (::container.isInitialized) {
            container.foregroundCatalogRefresh.onForeground()
            container.liteOrders.setForeground(true)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::container.isInitialized) {
            // This is paired with setForeground(true) in onStart, so the orders host sees the
            // foreground state only between onStart and onStop.
            container.liteOrders.setForeground(false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Drop any half-built scan burst.
        scanKeys.reset()
    }

    /**
     * Intercept raw key events BEFORE the focused view handles them. Scan
     * bursts are consumed here and delivered to the hardware scan sink;
     * everything else delegates to `super`.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The container is only assigned in onCreate, so until then there is no sink and every key
        // goes straight to super.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            val outcome = when {
                (event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                    event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)

                (event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                    event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()

                // Enter is matched first because its ACTION_DOWN has a non-zero unicodeChar and
                // would otherwise be fed to onChar as an ordinary character.
                event.action == KeyEvent.ACTION_DOWN -> {
                    val uc = event.unicodeChar
                    // A unicodeChar of 0 marks a key with no printable character, such as a
                    // modifier or arrow, so it is never part of a scan.
                    if (uc != 0) scanKeys.onChar(uc.toChar(), event.eventTime) else ScanKeyOutcome.PassThrough
                }

                else -> ScanKeyOutcome.PassThrough
            }
            // Deliver and Consume both return true, so the focused view never sees those keys;
            // only PassThrough reaches super.
            when (outcome) {
                is ScanKeyOutcome.Deliver -> { sink(outcome.code); return true }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the system bars before super.onCreate / setContent.
        applySystemBars()
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        container = FnbLiteMode.container(this)
        // Read once per activity instance; AppNav receives this fixed value even if provisioning
        // changes later.
        val startProvisioned = container.provisioningStore.isProvisioned()
        // Sign-up PIN handed over by the launching intent; removed from the
        // intent so it is only read once.
        val deepLinkPin = intent?.getStringExtra("khaidlite.signUpPin")
        // recreate() reuses this same intent, so removing the extra keeps a recreated activity
        // from handing the PIN to AppNav a second time.
        intent?.removeExtra("khaidlite.signUpPin")
        val createdLanguage = container.languageController.language.value
        setContent {
            val language by container.languageController.language.collectAsStateWithLifecycle()
            val currency: String? by container.country.collectAsStateWithLifecycle()
            val moneySettings by container.moneySettings.collectAsStateWithLifecycle()
            val zoom by container.zoomController.scale.collectAsStateWithLifecycle()

            // Strings are bound to the Activity's resources, so a language
            // change recreates the activity.
            androidx.compose.runtime.LaunchedEffect(language) {
                // createdLanguage was read before setContent, so the first emission matches it and
                // does not recreate; only a later change does.
                if (language != createdLanguage) recreate()
            }

            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides this@MainActivity,
            ) {
                LocalizedApp(language) {
                    // App-wide zoom: every sp/dp resolves against a locally
                    // re-computed density.
                    LiteTheme(LitePalette.fnb) {
                        // Read outside the provider below, so this is the unzoomed density and the
                        // zoom is applied once rather than compounded.
                        val base = androidx.compose.ui.platform.LocalDensity.current
                        // sp resolves through density times fontScale, so text scales with the
                        // zoom too. For example, density 2.0 and zoom 1.25 give 2.5 px per dp.
                        CompositionLocalProvider(
                            androidx.compose.ui.platform.LocalDensity provides
                                Density(base.density * zoom, base.fontScale),
                            LocalCurrencySymbol provides currencySymbolForCountry(currency),
                            LocalMoneyDecimalPlaces provides
                                moneySettings.resolve(currency).decimalPlaces,
                            LocalTaxLabel provides taxLabelForCountry(currency),
                        ) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .semantics { this.testTagsAsResourceId = true },
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .systemBarsPadding(),
                                ) {
                                    // Force-update gate wraps the whole shell.
                                    UpdateRequiredGate(container.updateController) {
                                        val navController = rememberNavController()
                                        // Screen content above, counter tab bar below.
                                        androidx.compose.foundation.layout.Column(
                                            modifier = Modifier.fillMaxSize(),
                                        ) {
                                            androidx.compose.foundation.layout.Box(
                                                modifier = Modifier.weight(1f),
                                            ) {
                                                // Orders host wrapping the nav graph.
                                                LiteFnbOrdersHost(container.liteOrders) {
                                                    // The same navController drives both the nav graph
                                                    // and CounterTabBar, so tab taps and screen
                                                    // navigation share one back stack.
                                                    AppNav(container, startProvisioned, deepLinkPin, navController)
                                                }
                                            }
                                            CounterTabBar(container, navController)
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
}
