/*
 * Opens the Start app by passing the Context held since construction straight to LiteHost, with no
 * dispatcher switch.
 */
package com.garnevel.service.lite.ui

import android.content.Context
import com.garnevel.core.litehost.LiteHost
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the Start app through [LiteHost].
 */
internal class OpenStartAction(
    private val startContext: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        LiteHost.openStart(startContext)
    }
}
