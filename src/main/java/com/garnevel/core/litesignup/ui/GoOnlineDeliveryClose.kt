/*
 * Wraps closeDelivery as a two-argument function bound to one receiver, so UI code can pass it as
 * a plain callback taking a pricing view and a flag.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.litesignup.SignUpViewModel
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SignUpViewModel.closeDelivery]. */
internal class GoOnlineDeliveryClose(receiver: Any) :
    FunctionReferenceImpl(
        2, receiver, SignUpViewModel::class.java, "closeDelivery",
        "closeDelivery(Lcom/garnevel/core/liteonline/delivery/DeliveryPricingView;Z)V", 0,
    ),
    Function2<DeliveryPricingView, Boolean, Any?> {
    /**
     * The receiver must be a SignUpViewModel; any other type fails this cast when the function is
     * invoked.
     */
    override fun invoke(p1: DeliveryPricingView, p2: Boolean) {
        (receiver as SignUpViewModel).closeDelivery(p1, p2)
    }
}
