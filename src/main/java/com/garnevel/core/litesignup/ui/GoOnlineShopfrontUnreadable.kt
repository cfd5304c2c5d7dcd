/*
 * Wraps onShopfrontUnreadable as a no-argument function bound to one receiver, so it can be passed
 * as a UI callback.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SignUpViewModel.onShopfrontUnreadable]. */
internal class GoOnlineShopfrontUnreadable(receiver: Any) :
    FunctionReferenceImpl(
        0, receiver, SignUpViewModel::class.java, "onShopfrontUnreadable", "onShopfrontUnreadable()V", 0,
    ),
    Function0<Any?> {
    /**
     * This call throws a cast error unless the receiver is a SignUpViewModel.
     */
    override fun invoke() {
        (receiver as SignUpViewModel).onShopfrontUnreadable()
    }
}
