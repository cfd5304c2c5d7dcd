/*
 * Suspending wrapper that passes the given context unchanged to LiteHost.openStart.
 */
package com.garnevel.mixedrice.lite.ui

import android.content.Context

import com.garnevel.core.litehost.LiteHost

suspend fun openStartFirst(startContext: Context) {
    LiteHost.openStart(startContext)
}
