package com.garnevel.retail.lite.apporders.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

/**
 * Resume the app-orders hub.
 *
 * @property hub The app-orders hub.
 */
private class ResumeAppOrdersHub(private val hub: AppOrdersHub) : () -> Unit { override fun invoke() = hub.resume() }
