package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ReceivableProductDto
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is stored as Any, and the QuickReceiveViewModel cast happens on each invoke, not at
 * construction.
 */
internal class SelectSearchedProductRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "selectSearchedProduct", "selectSearchedProduct(Lcom/garnevel/core/stockops/ReceivableProductDto;)V", 0),
    Function1<ReceivableProductDto, Unit> {
    override fun invoke(p0: ReceivableProductDto) = (receiver as QuickReceiveViewModel).selectSearchedProduct(p0)
}
