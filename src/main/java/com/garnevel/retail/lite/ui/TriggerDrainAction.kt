package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer

/** Callback that triggers the outbox drain ([AppContainer.triggerDrain]). */
fun AppContainer.triggerDrainAction(): () -> Unit = { triggerDrain() }
