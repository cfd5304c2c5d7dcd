/*
 * Fetches the container's refund request client on each call, returning null when the container
 * has none.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.refundapproval.RefundRequestClient

internal class AppContainerRefundClientFunction(private val receiver: AppContainer) : Function0<RefundRequestClient?> {
    override operator fun invoke(): RefundRequestClient? = receiver.refundRequestClient()
}
