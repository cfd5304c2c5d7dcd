/*
 * Opens the start screen through LiteHost using the given context.
 */
package com.garnevel.qsr.lite.ui

import android.content.Context
import com.garnevel.core.litehost.LiteHost

internal suspend fun openStartFromNav(startContext: Context) {
    LiteHost.openStart(startContext)
}
