package com.garnevel.retail.lite.apporders.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

/**
 * Pause the app-orders hub.
 *
 * @property hub The app-orders hub.
 */
private class PauseAppOrdersHub(private val hub: AppOrdersHub) : () -> Unit { override fun invoke() = hub.pause() }
