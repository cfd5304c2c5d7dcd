package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds no state but the receiver; every invoke calls dismissWrongTab once.
 */
internal class DismissWrongTabRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "dismissWrongTab", "dismissWrongTab()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).dismissWrongTab()
}
