/*
 * Gives out one receive-mode container, using double-checked locking on a volatile field.
 */
package com.garnevel.quickreceive

import android.content.Context
import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.quickreceive.di.AppContainer

/**
 * Process-wide holder of the receive-mode [AppContainer], created lazily once.
 */
object HandheldRuntime {
    @Volatile
    private var held: AppContainer? = null

    fun container(context: Context): AppContainer {
        // A single volatile read lets later calls return without locking.
        val current = held
        if (current != null) return current
        return synchronized(this) {
            // The recheck inside the lock keeps two racing first callers from building two
            // containers.
            held ?: AppContainer(
                LiteModeContext.forMode(context, "receive")
            ).also { held = it }
        }
    }
}
