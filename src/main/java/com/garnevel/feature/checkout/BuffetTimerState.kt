package com.garnevel.feature.checkout

/**
 * Buffet session timer state.
 */
enum class BuffetTimerState { None, Running, Warning, Overtime }
