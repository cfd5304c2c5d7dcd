package com.garnevel.retail.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.retail.lite.di.AppContainer

private suspend fun freeOnPurposeIds(container: AppContainer): Result<Set<String>> {
    val r = DishRepository(container.liteMenuHost)
    // Inside with(r) this resolves to the repository member, not this function.
    return with(r) { freeOnPurposeIds() }
}
