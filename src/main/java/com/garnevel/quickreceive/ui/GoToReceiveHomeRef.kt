/*
 * Invocable callback that sends the view model back to the receive home.
 */
package com.garnevel.quickreceive.ui


private class GoToReceiveHomeRef(private val receiver: QuickReceiveViewModel) :
    () -> Unit {
    override fun invoke() {
        receiver.goToReceiveHome()
    }
}
