package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

/**
 * Callback that invokes [AppContainer.triggerDrain].
 */
internal fun triggerDrainCallback(container: AppContainer): () -> Unit = container::triggerDrain
