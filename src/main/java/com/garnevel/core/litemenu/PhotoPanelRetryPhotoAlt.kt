/*
 * Wraps retryPhoto on the given AddDishesModel receiver as a no-argument function, and invoking it
 * casts and calls that method.
 */
package com.garnevel.core.litemenu

import kotlin.jvm.internal.FunctionReferenceImpl

private class PhotoPanelRetryPhotoAlt(receiver: Any) : FunctionReferenceImpl(0, receiver, AddDishesModel::class.java, "retryPhoto", "retryPhoto()V", 0), () -> Any? {
    override fun invoke() { (receiver as AddDishesModel).retryPhoto() }
}
