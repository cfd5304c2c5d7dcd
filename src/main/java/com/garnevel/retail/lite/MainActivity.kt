/*
 * Hosts the retail lite app in a single Compose activity. It wraps the base context in the saved
 * language, builds the UI from the application's AppContainer, and filters hardware key events so
 * scanner bursts reach the container's scan sink instead of the focused view. Lifecycle callbacks
 * report foreground state to the order poller and discard any half-read scan. The container field
 * is assigned only in onCreate, after the routing check, so every callback reaches the container
 * through safe calls. Composition collects language, country, money settings and zoom as
 * lifecycle-aware state and turns them into composition locals for the whole tree.
 */
package com.garnevel.retail.lite

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.LocalTaxLabel
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.components.taxLabelForCountry
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.fnbui.deliveryasks.DeliveryAskLayer
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.host.LiteRouter
import com.garnevel.retail.lite.ui.AppNav

class MainActivity : ComponentActivity() {

    /**
     * Stays null when onCreate returns early through routeAway, so key dispatch, onStart and
     * onStop then skip all container work.
     */
    private var container: AppContainer? = null
    /**
     * Looked up on first use, after the base context is attached; the predicate below treats a
     * missing service as no field accepting text.
     */
    private val inputMethods by lazy { getSystemService(InputMethodManager::class.java) }
    /** Separates scanner key bursts from typed keys; see [ScanKeyCapture]. */
    private val scanKeys = ScanKeyCapture({ inputMethods?.isAcceptingText ?: false })

    /** Attach the saved language before anything inflates resources. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageController.wrap(newBase, "garnevel.lite.prefs"))
    }

    /**
     * Only runs scanner filtering when a sink exists. Enter down and up, plus key-downs that carry
     * a character, go to scanKeys. Deliver sends the finished code to the sink and consumes the
     * event, Consume swallows it, and PassThrough falls through to normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        container?.hardwareScanSink?.let { sink ->
            // Scanners type the code as key events terminated by Enter.
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            when (val done = when {
                isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                // A unicodeChar of 0 marks a key with no character, such as a modifier or arrow,
                // so it takes the PassThrough branch.
                event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                    scanKeys.onChar(event.unicodeChar.toChar(), event.eventTime)
                else -> ScanKeyOutcome.PassThrough
            }) {
                is ScanKeyOutcome.Deliver -> {
                    sink(done.code)
                    return true
                }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit
            }
        }
        // Reached when there is no sink or the outcome was PassThrough.
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // Give the catalog a chance to refresh when the app returns to the foreground.
        container?.foregroundCatalogRefresh?.onForeground()
        // Tell the order poller whether the app is in the foreground.
        container?.appOrders?.setForeground(true)
    }

    override fun onStop() {
        super.onStop()
        // Counterpart of onStart, so the poller sees the app as backgrounded while the activity is
        // not visible.
        container?.appOrders?.setForeground(false)
    }

    override fun onPause() {
        super.onPause()
        // Drop a half-captured code so it cannot leak into a field after returning.
        scanKeys.reset()
    }

    /**
     * System bars are applied before super.onCreate. The router is consulted only on a fresh
     * launch, not on recreation from saved state. When it routes away, the method returns before
     * the container is set or any content is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null && LiteRouter.routeAway(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val container = (application as RetailApp).container
        this.container = container
        // Both values are read once at creation. AppNav gets a fixed starting provisioned flag,
        // and startLanguage is the reference for the recreate guard below.
        val startProvisioned = container.provisioningStore.isProvisioned()
        val startLanguage = container.languageController.language.value
        setContent {
            // Recreate the activity when the language changes. The guard compares
            // against the startup language so the first composition never recreates.
            val language by container.languageController.language.collectAsStateWithLifecycle()
            LaunchedEffect(language) {
                // For example, if the app started in one language and the user picks another, the
                // activity is recreated and attachBaseContext wraps the new context with the newly
                // saved language.
                if (language != startLanguage) recreate()
            }
            val country by container.country.collectAsStateWithLifecycle()
            val moneySettings by container.moneySettings.collectAsStateWithLifecycle()
            // Zoom multiplies the density. A base density of 2.0 with a zoom of 1.25 gives 2.5,
            // and because sp sizes also scale by density, text grows with zoom while the font
            // scale stays unchanged.
            val zoom by container.zoomController.scale.collectAsStateWithLifecycle()
            // Lets activity-result launchers anywhere below register against this activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this) {
                LocalizedApp(language) {
                    LiteTheme(LitePalette.retail) {
                        val base = LocalDensity.current
                        // Scale the base density by the zoom setting.
                        CompositionLocalProvider(
                            LocalDensity provides Density(
                                density = base.density * zoom,
                                fontScale = base.fontScale,
                            ),
                            LocalCurrencySymbol provides currencySymbolForCountry(country),
                            LocalMoneyDecimalPlaces provides moneySettings.resolve(country).decimalPlaces,
                            LocalTaxLabel provides taxLabelForCountry(country),
                        ) {
                            Surface(
                                modifier = Modifier.fillMaxSize().semantics {
                                    // Exposes Compose test tags as resource ids, so external UI
                                    // test tooling can find nodes by tag.
                                    @OptIn(ExperimentalComposeUiApi::class)
                                    testTagsAsResourceId = true
                                },
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize().systemBarsPadding(),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // AppNav is passed to the gate as its content, while
                                    // DeliveryAskLayer is a later child of the Box outside the
                                    // gate.
                                    UpdateRequiredGate(container.updateController) {
                                        AppNav(container = container, startProvisioned = startProvisioned)
                                    }
                                    // Layered over AppNav so delivery asks show whichever tab is open.
                                    DeliveryAskLayer(container.appOrders.deliveryAsks)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
