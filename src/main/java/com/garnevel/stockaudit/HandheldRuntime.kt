package com.garnevel.stockaudit

import android.content.Context
import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.stockaudit.di.AppContainer

/**
 * Builds the [AppContainer] under audit-only Lite boot mode and caches it for the process.
 */
object HandheldRuntime {
    /**
     * Volatile, so a thread reading held outside the lock sees a fully built container.
     */
    @Volatile
    private var held: AppContainer? = null

    fun container(context: Context): AppContainer {
        // Double-checked so we never synchronize once warm.
        held?.let { return it }
        return synchronized(this) {
            // Checked again under the lock, so two threads that both saw null build only one
            // container.
            held ?: AppContainer(LiteModeContext.forMode(context, "audit"))
                .also { held = it }
        }
    }
}
