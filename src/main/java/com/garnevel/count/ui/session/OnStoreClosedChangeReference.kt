package com.garnevel.count.ui.session

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference of arity 1 to SessionSetupViewModel.onStoreClosedChange. The descriptor gives
 * the JVM signature: it takes a boolean and returns void.
 */
private class OnStoreClosedChangeReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        SessionSetupViewModel::class.java,
        "onStoreClosedChange",
        "onStoreClosedChange(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * The receiver must be a SessionSetupViewModel, or the cast throws.
     */
    override fun invoke(p1: Boolean) = (receiver as SessionSetupViewModel).onStoreClosedChange(p1)
}
