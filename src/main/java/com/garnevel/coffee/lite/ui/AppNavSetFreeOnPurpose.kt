package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.model.Product

/** Marks the product as free on purpose through the container's LiteMenuHost. */
suspend fun AppNavSetFreeOnPurpose(container: AppContainer, product: Product): Result<Unit> =
    DishRepository(container.liteMenuHost).setFreeOnPurpose(product)
