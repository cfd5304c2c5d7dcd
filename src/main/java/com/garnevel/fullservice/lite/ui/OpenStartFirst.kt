/*
 * Hands the given context to LiteHost.openStart and suspends until it returns.
 */
package com.garnevel.fullservice.lite.ui

import android.content.Context
import com.garnevel.core.litehost.LiteHost

internal suspend fun openStartFirst(startContext: Context) {
    LiteHost.openStart(startContext)
}
