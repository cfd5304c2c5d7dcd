/*
 * Hands the given context to LiteHost to open the start screen.
 */
package com.garnevel.qsr.lite.ui

import android.content.Context
import com.garnevel.core.litehost.LiteHost

internal suspend fun openStartFromNavAlt(startContext: Context) {
    LiteHost.openStart(startContext)
}
