/*
 * Exposes locking the given session as a plain no-argument function value.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.session.StockOpsSession

class LockSessionAction(
    private val session: StockOpsSession,
) : () -> Unit {
    override fun invoke() {
        session.lock()
    }
}
