/*
 * Returns a reference bound to this container's triggerDrain, so callers can invoke it later.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

internal fun triggerDrainAction(container: AppContainer): () -> Unit = container::triggerDrain
