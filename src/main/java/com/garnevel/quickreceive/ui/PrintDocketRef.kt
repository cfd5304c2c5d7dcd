/*
 * Invocable callback that asks the view model to print the delivery docket.
 */
package com.garnevel.quickreceive.ui


internal class PrintDocketRef(private val receiver: QuickReceiveViewModel) :
    () -> Unit {
    override fun invoke() {
        receiver.printDeliveryDocket()
    }
}
