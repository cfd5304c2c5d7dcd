/*
 * Binds AddDishesModel.onPrice to the given receiver as a one-string function, and invoke casts
 * the receiver and passes the typed text on.
 */
package com.garnevel.core.litemenu

import kotlin.jvm.internal.FunctionReferenceImpl

private class TypePanelOnPrice(receiver: Any) : FunctionReferenceImpl(1, receiver, AddDishesModel::class.java, "onPrice", "onPrice(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(p0: String) { (receiver as AddDishesModel).onPrice(p0) }
}
