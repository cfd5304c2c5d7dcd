package com.garnevel.retail.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.model.Product
import com.garnevel.retail.lite.di.AppContainer

private suspend fun setFreeOnPurpose(container: AppContainer, product: Product): Result<Unit> {
    val r = DishRepository(container.liteMenuHost)
    // Inside with(r) this resolves to the repository member, not this function.
    return with(r) { setFreeOnPurpose(product) }
}
