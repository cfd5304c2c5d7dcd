/*
 * Wraps setCode as a one-argument string function bound to one receiver, so it can be passed as a
 * UI callback.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SignUpViewModel.setCode]. */
internal class PhoneCodeSetCode(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, SignUpViewModel::class.java, "setCode", "setCode(Ljava/lang/String;)V", 0,
    ),
    Function1<String, Any?> {
    /**
     * The string is forwarded as given, and the receiver must be a SignUpViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as SignUpViewModel).setCode(p1)
    }
}
