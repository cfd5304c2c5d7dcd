package com.garnevel.quickreceive.ui

import java.util.UUID
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The UUID is passed through unchecked; an unknown id is left to removeDocumentCharge.
 */
internal class RemoveDocumentChargeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "removeDocumentCharge", "removeDocumentCharge(Ljava/util/UUID;)V", 0),
    Function1<UUID, Unit> {
    override fun invoke(p0: UUID) = (receiver as QuickReceiveViewModel).removeDocumentCharge(p0)
}
