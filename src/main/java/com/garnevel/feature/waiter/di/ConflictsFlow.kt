package com.garnevel.feature.waiter.di

import com.garnevel.core.model.FnbServiceMode
import com.garnevel.feature.waiter.WaiterFlavor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Map a raw FnB service-mode stream to "the active mode conflicts with this
 * app's role" using the flavor's own [WaiterFlavor.conflictsWith] rule.
 */
fun conflictsFlow(modes: Flow<FnbServiceMode>, flavor: WaiterFlavor): Flow<Boolean> =
    modes.map { active -> flavor.conflictsWith(active) }
