/*
 * Calls refreshDeliveries once on the given view model, and can only be called from a coroutine.
 */
package com.garnevel.quickreceive.ui

internal suspend fun refreshDeliveriesOnce(vm: QuickReceiveViewModel) {
    vm.refreshDeliveries()
}
