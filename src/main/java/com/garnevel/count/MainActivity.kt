package com.garnevel.count

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.ui.KhaiDLaunchGate
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.designsystem.theme.KhaiDTheme
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedActivityLanguage
import com.garnevel.core.litehost.LiteHost
import com.garnevel.count.di.AppContainer
import com.garnevel.count.ui.AppNav

class MainActivity : ComponentActivity() {
    // Attach-time locale write: synchronous, before any resource resolve.
    override fun attachBaseContext(newBase: Context) {
        // The language wrapper must be in place before super attaches, so the first resource
        // lookup already sees the chosen locale.
        super.attachBaseContext(LanguageController.wrap(newBase, LiteHost.scoped("count", AppConfig.languagePrefs)))
    }

    // Scanners on handhelds commonly emit as a keyboard wedge. Route scan-speed
    // keystrokes into the hardware scan sink; everything else passes through so
    // manually-typed barcodes still reach the focused field. See [ScanKeyAssembler].
    private var container: AppContainer? = null
    private val scanKeys = ScanKeyAssembler()
    /**
     * Main-looper handler: idleFlush runs on the same thread as dispatchKeyEvent, so the assembler
     * is never touched concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Flush whatever the assembler is holding once the idle gap elapses so a
     * sub-threshold prefix ("AB") is forwarded rather than lingering invisibly
     * in the buffer until the next, unrelated key arrives.
     */
    private val idleFlush =
        Runnable {
            val sink = container?.hardwareScanSink
            val buffered = scanKeys.flushIdle(SystemClock.uptimeMillis())
            if (buffered != null && sink != null) sink(buffered)
        }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val sink = container?.hardwareScanSink
        // Only key-down is routed, and only once a sink exists; otherwise every key goes to the
        // default dispatch.
        if (sink != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Cancel the pending idle flush so it cannot fire after Enter has taken the
                    // buffer.
                    handler.removeCallbacks(idleFlush)
                    scanKeys.onEnter()?.let(sink)
                    // Enter is consumed even when onEnter returns nothing.
                    return true
                }
                else -> {
                    val ch = event.unicodeChar
                    // Keys with no character, such as arrows or Shift, report 0 and fall through
                    // to the default dispatch.
                    if (ch != 0) {
                        scanKeys.onChar(ch.toChar(), SystemClock.uptimeMillis())
                        // (Re)arm the idle flush: a sub-threshold prefix must not linger.
                        handler.removeCallbacks(idleFlush)
                        handler.postDelayed(idleFlush, scanKeys.idleFlushMs)
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Drop any pending flush so it cannot run after the activity is gone.
        handler.removeCallbacks(idleFlush)
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars() // before super.onCreate()
        super.onCreate(savedInstanceState)
        // The same held container CountApp built, not a new one.
        val container = HandheldRuntime.container(application).also { this.container = it }
        val initial = container.languageController.language.value
        // Read once at creation; a later provisioning change isn't reflected until the activity is
        // recreated.
        val provisioned = container.provisioningStore.isProvisioned()
        setContent {
            LocalizedActivityLanguage(container.languageController.language.collectAsStateWithLifecycle().value, initial)
            KhaiDTheme(KhaiDApp.Count) {
                Surface(modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.TopStart) {
                        // The app is gated behind the in-app updater overlay before AppNav shows.
                        val credentials = container.provisioningStore.credentials()
                        KhaiDLaunchGate(
                            appMark = painterResource(R.drawable.khaid_app_mark),
                            appName = stringResource(R.string.app_name),
                            subtitle = credentials?.storeName,
                            controller = container.updateController,
                        ) { AppNav(container, provisioned) }
                    }
                }
            }
        }
    }

}
