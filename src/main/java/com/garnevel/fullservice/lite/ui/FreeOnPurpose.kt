package com.garnevel.fullservice.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.model.Product
import com.garnevel.fullservice.lite.di.AppContainer

/** "Free on purpose" flag write for [product]. */
internal suspend fun freeOnPurpose(container: AppContainer, product: Product): Result<Unit> =
    DishRepository(container.liteMenuHost).setFreeOnPurpose(product)
