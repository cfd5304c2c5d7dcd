package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.litemenu.DishRepository

/** Reads the ids of the products marked as free on purpose. */
suspend fun AppNavFreeOnPurposeIds(container: AppContainer): Result<Set<String>> =
    DishRepository(container.liteMenuHost).freeOnPurposeIds()
