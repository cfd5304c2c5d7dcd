/*
 * Wraps cancelRead on the given AddDishesModel receiver as a no-argument function, and invoking it
 * casts and calls that method.
 */
package com.garnevel.core.litemenu

import kotlin.jvm.internal.FunctionReferenceImpl

private class PhotoPanelCancelReadAlt(receiver: Any) : FunctionReferenceImpl(0, receiver, AddDishesModel::class.java, "cancelRead", "cancelRead()V", 0), () -> Any? {
    override fun invoke() { (receiver as AddDishesModel).cancelRead() }
}
