package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches invoke, and changing either alone breaks the Function0 contract.
 */
internal class OpenProductSearchRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "openProductSearch", "openProductSearch()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).openProductSearch()
}
