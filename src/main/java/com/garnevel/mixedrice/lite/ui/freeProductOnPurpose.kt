package com.garnevel.mixedrice.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.model.Product
import com.garnevel.mixedrice.lite.di.AppContainer

/** Marks a product as free on purpose through [DishRepository]. */
suspend fun AppContainer.freeProductOnPurpose(
    product: Product,
): Result<Unit> = DishRepository(liteMenuHost).setFreeOnPurpose(product)
