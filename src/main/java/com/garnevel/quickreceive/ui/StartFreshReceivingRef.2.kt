/*
 * Invocable callback that starts a fresh receiving session on the view model.
 */
package com.garnevel.quickreceive.ui


private class StartFreshReceivingRef(private val receiver: QuickReceiveViewModel) :
    () -> Unit {
    override fun invoke() {
        (receiver as QuickReceiveViewModel).startFreshReceiving()
    }
}
