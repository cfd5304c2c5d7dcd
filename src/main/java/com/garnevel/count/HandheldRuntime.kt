package com.garnevel.count

import android.content.Context

import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.count.di.AppContainer

/**
 * Process-wide holder so every handheld entry point shares one [AppContainer]
 * instead of each constructing its own.
 */
object HandheldRuntime {
    @Volatile private var held: AppContainer? = null

    fun container(context: Context): AppContainer =
        held ?: synchronized(this) {
            // Rechecked under the lock so two racing callers don't each build one; only the first
            // caller's context is ever used.
            held ?: AppContainer(LiteModeContext.forMode(context, "count")).also { held = it }
        }
}
