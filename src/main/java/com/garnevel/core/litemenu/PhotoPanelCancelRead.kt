/*
 * Binds AddDishesModel.cancelRead to the given receiver as a no-argument function, and invoke
 * casts the receiver and calls it.
 */
package com.garnevel.core.litemenu

import kotlin.jvm.internal.FunctionReferenceImpl

private class PhotoPanelCancelRead(receiver: Any) : FunctionReferenceImpl(0, receiver, AddDishesModel::class.java, "cancelRead", "cancelRead()V", 0), () -> Any? {
    override fun invoke() { (receiver as AddDishesModel).cancelRead() }
}
