package com.garnevel.service.lite

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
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
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.components.taxLabelForCountry
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.ui.AppNav

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: android.content.Context) {
        // Cached language, applied synchronously so the first frame is translated.
        super.attachBaseContext(
            com.garnevel.core.i18n.LanguageController.wrap(newBase, "garnevel.lite.prefs")
        )
    }

    /**
     * Assigned in onCreate; callers that may run earlier check isInitialized first.
     */
    private lateinit var container: AppContainer

    /**
     * Lazy lookup; if the service is null the scan capture is told no input method is accepting
     * text.
     */
    private val input by lazy { getSystemService(InputMethodManager::class.java) }

    // A hardware barcode scanner is a USB HID keyboard. The capture logic is a state machine
    // ([ScanKeyCapture]); this class plugs it into the Activity: the IME-open answer and the key
    // events. Deliver → hand the captured code to the sink; Consume → swallow the key;
    // PassThrough → normal dispatch.
    private val scanKeys = ScanKeyCapture({ input?.isAcceptingText == true })

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key events can arrive before onCreate assigns the container; until then no scan capture
        // runs and every key takes normal dispatch.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val outcome = when {
                // Enter is split into down and up so the capture can use the down time and also
                // answer for the matching up event.
                isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                event.action == KeyEvent.ACTION_DOWN -> {
                    val uc = event.unicodeChar
                    // Keys with no printable character (shift, arrows, function keys) give 0 here
                    // and pass through without touching the capture state.
                    if (uc != 0) scanKeys.onChar(uc.toChar(), event.eventTime) else ScanKeyOutcome.PassThrough
                }
                else -> ScanKeyOutcome.PassThrough
            }
            when (outcome) {
                is ScanKeyOutcome.Deliver -> {
                    sink(outcome.code)
                    // Returning true stops the Enter that ended the scan from also reaching the
                    // focused view.
                    return true
                }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit // fall through to the normal dispatch
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to the foreground triggers a catalog refresh.
        if (::container.isInitialized) container.foregroundCatalogRefresh.onForeground()
    }

    override fun onPause() {
        super.onPause()
        // A lost gap must not splice a half-scan into the next one.
        scanKeys.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        // The screen stays on only while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        container = ServiceLiteMode.container(this)
        // Read once per Activity instance; later provisioning changes reach AppNav only after a
        // recreate.
        val provisioned = container.provisioningStore.isProvisioned()
        // Read once before composition; the first collected value equals this, so the effect below
        // never recreates on first launch.
        val startLang = container.languageController.language.value
        setContent {
            val lang by container.languageController.language.collectAsStateWithLifecycle()
            // Recreate (not just recompose) on a language switch; recreate also re-runs
            // attachBaseContext with the new language.
            LaunchedEffect(lang) { if (lang != startLang) recreate() }
            val country by container.country.collectAsStateWithLifecycle()
            // Provides the currency symbol, money decimal places and tax label for the country.
            val moneySettings by container.moneySettings.collectAsStateWithLifecycle()
            // The zoom scale, provided to the whole tree through LocalDensity so scaled content
            // recomposes on a [ZoomController] change.
            val zoom by container.zoomController.scale.collectAsStateWithLifecycle()

            CompositionLocalProvider(
                androidx.activity.compose.LocalActivityResultRegistryOwner provides this
            ) {
            LocalizedApp(lang) {
                LiteTheme(palette = LitePalette.retail) {
                    // Scale the density by the zoom factor; the font scale is kept as is.
                    val baseDensity = androidx.compose.ui.platform.LocalDensity.current
                    // Only density is multiplied, so dp sizes and sp text scale together while the
                    // user's font scale is not applied twice. Example: density 2.0 at zoom 1.25
                    // becomes 2.5, so 100dp draws as 250px instead of 200px.
                    androidx.compose.runtime.CompositionLocalProvider(
                        androidx.compose.ui.platform.LocalDensity provides
                            androidx.compose.ui.unit.Density(
                                density = baseDensity.density * zoom,
                                fontScale = baseDensity.fontScale,
                            ),
                        com.garnevel.core.designsystem.components.LocalCurrencySymbol provides
                            currencySymbolForCountry(country),
                        com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces provides
                            moneySettings.resolve(country).decimalPlaces,
                        com.garnevel.core.designsystem.components.LocalTaxLabel provides
                            taxLabelForCountry(country),
                    ) {
                        // testTagsAsResourceId on the root subtree so testTag()s surface as
                        // resource-ids.
                        Surface(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
                            // The activity runs edge-to-edge (via applySystemBars above); pad the
                            // content so it clears the status/nav bars.
                            Box(Modifier.fillMaxSize().systemBarsPadding()) {
                                UpdateRequiredGate(controller = container.updateController) {
                                    AppNav(container, provisioned)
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
