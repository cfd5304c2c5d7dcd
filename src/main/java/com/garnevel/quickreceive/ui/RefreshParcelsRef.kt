package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the "()V" descriptor must stay in step with refreshParcels.
 */
internal class RefreshParcelsRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "refreshParcels", "refreshParcels()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).refreshParcels()
}
