package com.garnevel.qsr.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.model.Product
import com.garnevel.qsr.lite.di.AppContainer

/**
 * Free-on-purpose mutation, sent through a fresh [DishRepository] on the lite
 * menu host.
 */
internal typealias FreeOnPurposeAction = suspend (Product) -> kotlin.Result<Unit>

/**
 * A new repository is built on every call, so no repository state is shared between successive
 * mutations.
 */
internal fun freeOnPurposeAction(container: AppContainer): FreeOnPurposeAction = { product ->
    DishRepository(container.liteMenuHost).setFreeOnPurpose(product)
}
