/*
 * Reports whether the container is in refund request mode, read fresh on every call.
 */
package com.garnevel.retail.lite.di

internal class AppContainerRefundModeFunction(private val receiver: AppContainer) : Function0<Boolean> {
    override operator fun invoke(): Boolean = receiver.refundRequestMode()
}
