package com.garnevel.feature.onlineorders

import androidx.compose.runtime.Composable

/** Bundled callbacks and settlement tools for the online orders panel. */
data class OnlinePanelActions(
    val onPause: () -> Unit,
    val onResume: () -> Unit,
    val onReprintFailed: () -> Unit,
    val onDismissFailure: () -> Unit,
    val onRetryShop: () -> Unit = {},
    val onDismissNotice: () -> Unit = {},
    val settlementTools: @Composable () -> Unit = {},
)
