package com.garnevel.fullservice.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.fullservice.lite.di.AppContainer

/** The free-on-purpose ids read (see [freeOnPurpose]). */
internal suspend fun freeOnPurposeIds(container: AppContainer): Result<Set<String>> =
    DishRepository(container.liteMenuHost).freeOnPurposeIds()
