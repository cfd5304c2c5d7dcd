/*
 * Suspends to produce today's ShiftToday by passing the container straight to shiftToday.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.qsr.lite.di.AppContainer

internal suspend fun loadShiftToday(container: AppContainer): ShiftToday =
    shiftToday(container)
