package com.garnevel.retail.lite.host

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.theme.RxBrand
import com.garnevel.core.designsystem.theme.GarneVelTheme
import com.garnevel.core.designsystem.theme.applySystemBars
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LocalizedApp
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.MoveLink
import com.garnevel.retail.lite.RetailApp

/**
 * Handles a move link opened on this phone. Without a parsable link it goes back to the start screen;
 * otherwise it shows the move-in flow.
 */
class MoveInActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with the language stored under "garnevel.lite.prefs" before anything
        // reads resources.
        super.attachBaseContext(LanguageController.wrap(newBase, "garnevel.lite.prefs"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applySystemBars()
        super.onCreate(savedInstanceState)
        val container = (application as RetailApp).container
        val link = MoveLink.parse(intent?.dataString)
        // Without a parsable link nothing is shown; return stops setContent from running on an
        // activity that is finishing.
        if (link == null) { LiteHost.openStart(this); finish(); return }
        // Read once at creation, so the flow does not see provisioning that changes while it is
        // open.
        val anyProvisioned = LiteRouter.anyProvisioned(this)

        setContent {
            val language by container.languageController.language.collectAsStateWithLifecycle()
            LocalizedApp(language) {
            GarneVelTheme(RxBrand.Retail) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.TopStart) {
                        // remember keeps one view model across recompositions instead of building
                        // a new one each time.
                        val model = remember { container.setupViewModel() }
                        MoveInFlow(
                            link, anyProvisioned, model,
                            container::takeHandedMode,
                            ::openCounter,
                            { finish() },
                        )
                    }
                }
            }
            }
        }
    }

    /** Makes the entry for the handed mode active, if there is one, and returns to the start screen. */
    private fun openCounter(handedMode: String) {
        // If the handed mode has no entry, nothing is made active, but the start screen still
        // opens.
        LiteRouter.entry(handedMode)?.let { LiteRouter.setActive(this, it) }
        LiteHost.openStart(this)
        finish()
    }
}
