package com.garnevel.qsr.lite.ui.checkout

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable

// Indeterminate progress spinner shown on the checkout screen.
internal val progressIndicator: @Composable () -> Unit = { CircularProgressIndicator() }
