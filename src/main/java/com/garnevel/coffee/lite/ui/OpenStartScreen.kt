package com.garnevel.coffee.lite.ui

import android.content.Context

import com.garnevel.core.litehost.LiteHost

/**
 * Opens the start screen through [LiteHost.openStart].
 */
internal fun openStartScreen(startContext: Context) {
    // The given context is passed through unchanged; nothing else happens here.
    LiteHost.openStart(startContext)
}
