/*
 * Wraps uploadShopfront as a one-argument function taking raw bytes, bound to one receiver and
 * passed as a UI callback.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SignUpViewModel.uploadShopfront]. */
internal class GoOnlineShopfrontUpload(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, SignUpViewModel::class.java, "uploadShopfront", "uploadShopfront([B)V", 0,
    ),
    Function1<ByteArray, Any?> {
    /**
     * The byte array is forwarded unchanged, and a receiver of any other type fails the cast.
     */
    override fun invoke(p1: ByteArray) {
        (receiver as SignUpViewModel).uploadShopfront(p1)
    }
}
