package com.garnevel.mixedrice.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.mixedrice.lite.di.AppContainer

/** Ids of the products marked free on purpose. Suspends. */
suspend fun AppContainer.loadFreeOnPurposeIds(): Result<Set<String>> =
    DishRepository(liteMenuHost).freeOnPurposeIds()
