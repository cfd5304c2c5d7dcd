package com.garnevel.feature.waiter

import android.app.Application
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.feature.waiter.di.WaiterContainer

/**
 * Hosts the waiter feature the way the retail app's waiter mode does (retail/lite/host/WaiterMode),
 * while the retail app is not in the build: one [WaiterContainer] in the mode's storage namespace,
 * with the full-service flavour.
 */
class WaiterTestApp : Application(), WaiterHost {
    override val container: WaiterContainer by lazy {
        WaiterContainer(
            LiteModeContext.forMode(this, "waiter"),
            WaiterAppConfig(
                "Waiter",
                WaiterFlavor.FullService,
                "http://127.0.0.1:9",
                "",
                1,
                "1.0-test",
                "garnevel.waiter.prefs",
                KhaiDApp.Waiter,
                com.garnevel.count.R.drawable.ic_launcher_foreground,
                R.string.waiter_title,
            ),
        )
    }
}
