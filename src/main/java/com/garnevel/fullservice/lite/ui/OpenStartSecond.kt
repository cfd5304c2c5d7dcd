/*
 * Same delegation to LiteHost.openStart as openStartFirst, with the given context.
 */
package com.garnevel.fullservice.lite.ui

import android.content.Context
import com.garnevel.core.litehost.LiteHost

internal suspend fun openStartSecond(startContext: Context) {
    LiteHost.openStart(startContext)
}
