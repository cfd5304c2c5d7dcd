package com.garnevel.shelf

import android.content.Context
import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.shelf.di.AppContainer

/**
 * Process-wide holder of the Shelf [AppContainer], created lazily on the
 * first [container] call for the "shelf" mode.
 */
object HandheldRuntime {
    @Volatile private var held: AppContainer? = null

    /**
     * Re-checking inside the lock means two racing first callers still share one container.
     */
    fun container(context: Context): AppContainer = held ?: synchronized(this) {
        held ?: AppContainer(LiteModeContext.forMode(context, "shelf")).also { held = it }
    }
}
