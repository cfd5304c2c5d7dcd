package com.garnevel.fullservice.lite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Ordering-screen back: while [enabled], system Back calls [park].
 */
@Composable
fun OrderBackHandler(
    enabled: Boolean,
    park: () -> Unit,
) {
    // When enabled is false, Back is not intercepted and goes to other handlers or the default
    // behavior.
    BackHandler(enabled = enabled, onBack = park)
}
