package com.garnevel.qsr.lite.ui

import com.garnevel.core.litemenu.DishRepository
import com.garnevel.qsr.lite.di.AppContainer

/**
 * Reads the ids of the products flagged free-on-purpose, through a fresh
 * [DishRepository] on the lite menu host.
 */
internal typealias FreeOnPurposeIdsLoader = suspend () -> kotlin.Result<Set<String>>

/**
 * Builds its own repository per call, separate from the one the free-on-purpose action uses.
 */
internal fun freeOnPurposeIdsLoader(container: AppContainer): FreeOnPurposeIdsLoader = {
    DishRepository(container.liteMenuHost).freeOnPurposeIds()
}
