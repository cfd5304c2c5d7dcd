/*
 * Adapts the session's lock call into a no-argument function value.
 */
package com.garnevel.shelf

import com.garnevel.core.stockops.session.StockOpsSession

class ProvisionedAppLock(private val session: StockOpsSession) : () -> Unit
{
    override fun invoke() = session.lock()
}
