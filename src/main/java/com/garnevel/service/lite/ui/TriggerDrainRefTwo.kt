/*
 * Delegates invoke to the container's triggerDrain, bound when the object is created.
 */
package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer

internal class TriggerDrainRefTwo(private val container: AppContainer) : () -> Unit by container::triggerDrain
