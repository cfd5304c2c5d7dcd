/*
 * Refreshes the update controller through its refreshSafely call, suspending until that call
 * completes.
 */
package com.garnevel.quickreceive.di

suspend fun AppContainer.refreshUpdateController() {
    updateController.refreshSafely()
}
