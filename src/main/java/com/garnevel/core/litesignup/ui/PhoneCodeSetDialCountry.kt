/*
 * Wraps setDialCountry as a one-argument string function bound to one receiver, so it can be
 * passed as a UI callback.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SignUpViewModel.setDialCountry]. */
internal class PhoneCodeSetDialCountry(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, SignUpViewModel::class.java, "setDialCountry", "setDialCountry(Ljava/lang/String;)V", 0,
    ),
    Function1<String, Any?> {
    /**
     * The string is forwarded unchanged, and a receiver of any other type fails this cast.
     */
    override fun invoke(p1: String) {
        (receiver as SignUpViewModel).setDialCountry(p1)
    }
}
