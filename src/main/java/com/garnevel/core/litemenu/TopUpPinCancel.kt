/*
 * Binds AddDishesModel.cancelTopUp to the given receiver as a no-argument function, and invoke
 * casts and calls it.
 */
package com.garnevel.core.litemenu

import kotlin.jvm.internal.FunctionReferenceImpl

private class TopUpPinCancel(receiver: Any) : FunctionReferenceImpl(0, receiver, AddDishesModel::class.java, "cancelTopUp", "cancelTopUp()V", 0), () -> Any? {
    override fun invoke() { (receiver as AddDishesModel).cancelTopUp() }
}
