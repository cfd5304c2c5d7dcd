package com.garnevel.feature.waiter

import android.content.Context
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
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.ui.KhaiDLaunchGate
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalTaxLabel
import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.designsystem.components.taxLabelForCountry
import com.garnevel.core.designsystem.theme.KhaiDTheme
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.ui.AppNav
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The single activity for the waiter app.
 *
 * The hosting [com.garnevel.feature.waiter.WaiterHost] exposes the [WaiterContainer], and the
 * activity pulls that container out of the application so every dependency is available to the
 * Compose tree.
 */
open class WaiterMainActivity : ComponentActivity() {

    private lateinit var container: WaiterContainer

    // ── Hardware barcode/QR scanner capture ──────────────────────────────────────────────────
    //
    // Scanned codes are delivered to [WaiterContainer.hardwareScanSink]. [ScanKeyCapture] turns
    // the activity's key events into those codes; anything else passes straight through to
    // Compose.

    private val inputMethods: InputMethodManager? by lazy {
        // Lazy because the activity has no base context while fields are initialised; the first
        // lookup happens on the first key event.
        getSystemService(InputMethodManager::class.java)
    }

    // The capture stands down while an input method is accepting text, so the normal keyboard
    // path owns the keystrokes.
    private val scanKeys = ScanKeyCapture({
        // With no InputMethodManager this is false, so capture stays active.
        inputMethods?.isAcceptingText == true
    })

    /** Resolves the [WaiterContainer] from the host application. */
    protected open fun resolveContainer(context: Context): WaiterContainer =
        (context.applicationContext as WaiterHost).container

    /** Returns the language preference setting from the container's config. */
    protected open fun languagePreferences(context: Context): String =
        resolveContainer(context).config.languagePrefs

    /**
     * This runs before onCreate, so the container field is still unset; the language tag is
     * resolved from newBase's application context instead.
     */
    override fun attachBaseContext(newBase: Context) {
        // Wrap the base context in the persisted language before any layout inflates.
        val tag = languagePreferences(newBase)
        super.attachBaseContext(LanguageController.wrap(newBase, tag))
    }

    /**
     * Keys can reach the activity before onCreate assigns the container; the isInitialized check
     * sends them straight through instead of throwing on the unset lateinit.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only divert keys while a scan sink is registered; otherwise every key passes through.
        val sink = if (::container.isInitialized) container.hardwareScanSink else null
        if (sink != null) {
            val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val outcome = when {
                // Both Enter strokes go through the capture so that a Consume on the downstroke
                // can be matched by one on the upstroke, keeping a half-handled Enter out of
                // Compose.
                isEnter && event.action == KeyEvent.ACTION_DOWN -> scanKeys.onEnterDown(event.eventTime)
                isEnter && event.action == KeyEvent.ACTION_UP -> scanKeys.onEnterUp()
                // Only the downstroke carries the glyph; the paired ACTION_UP is ignored.
                event.action == KeyEvent.ACTION_DOWN -> {
                    val unicode = event.unicodeChar
                    // A unicodeChar of zero means the key produces no character (modifiers,
                    // arrows, function keys), so it is never fed into a scan burst.
                    if (unicode != 0) scanKeys.onChar(unicode.toChar(), event.eventTime)
                    else ScanKeyOutcome.PassThrough
                }
                else -> ScanKeyOutcome.PassThrough // ACTION_UP (non-Enter) and other key actions pass through
            }
            // Deliver invokes the sink synchronously on the main thread inside key dispatch.
            when (outcome) {
                // Run the sink with the scanned code and swallow the event.
                is ScanKeyOutcome.Deliver -> { sink(outcome.code); return true }
                ScanKeyOutcome.Consume -> return true
                ScanKeyOutcome.PassThrough -> Unit
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Reset after the superclass call, so any burst cut off by the pause is discarded before
        // the window can receive keys again.
        super.onPause()
        // A backgrounded/occluded window orphans any half-typed burst; don't carry it back.
        scanKeys.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        // A POS screen must stay lit while in use.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Assigned before setContent; from here on dispatchKeyEvent starts diverting keys to the
        // sink.
        container = resolveContainer(application)
        // Snapshot the language this window was created with, so the observer below can tell a
        // change apart from a no-op.
        val launchLanguage = container.languageController.language.value
        setContent {
            val language by container.languageController.language.collectAsStateWithLifecycle()
            // When the language differs from the one this window was created with, restart the
            // activity so `attachBaseContext` wraps a fresh base context in the new locale.
            LaunchedEffect(language) {
                // On first composition the two values are equal, so this never loops; after
                // recreate the snapshot is re-read and matches the new language.
                if (language != launchLanguage) recreate()
            }
            val countryCode by container.country.collectAsStateWithLifecycle()
            // Provisioning state and the store/device label are read off the main thread.
            val provisioned by produceState<Pair<Boolean, String?>?>(initialValue = null) {
                // produceState has no keys, so this read runs once per composition; later
                // provisioning changes are not picked up here.
                value = withContext(Dispatchers.IO) {
                    val isProvisioned = container.provisioningStore.isProvisioned()
                    val creds = container.provisioningStore.credentials()
                    // Blank names are dropped before joining: store "Main" with device "Till 2"
                    // gives "Main · Till 2", store "Main" with a blank device gives "Main", and
                    // neither gives null rather than an empty string.
                    val label = listOfNotNull(
                        creds?.storeName?.takeIf { it.isNotBlank() },
                        creds?.deviceName?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ").ifBlank { null }
                    isProvisioned to label
                }
            }
            LocalizedApp(language) {
                KhaiDTheme(container.config.khaiDApp) {
                    // Currency symbol and tax naming follow the provisioned country.
                    CompositionLocalProvider(
                        LocalCurrencySymbol provides currencySymbolForCountry(countryCode),
                        LocalTaxLabel provides taxLabelForCountry(countryCode),
                    ) {
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .semantics { testTagsAsResourceId = true },
                        ) {
                            // `container.config.appMark` is a drawable resource id; resolve it to a
                            // [Painter] in composition.
                            val appMarkPainter: Painter = painterResource(container.config.appMark)
                            // Hold the navigator until the provisioning read has resolved; the body
                            // under the gate stays empty until then.
                            KhaiDLaunchGate(
                                appMarkPainter,
                                stringResource(container.config.appName),
                                provisioned?.second,
                                container.updateController,
                            ) {
                                Box(Modifier.fillMaxSize().systemBarsPadding()) {
                                    // A null pair means the IO read is still pending; AppNav is
                                    // only composed once it has a definite provisioned flag.
                                    provisioned?.let { (isProvisioned, _) ->
                                        AppNav(container, isProvisioned)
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
