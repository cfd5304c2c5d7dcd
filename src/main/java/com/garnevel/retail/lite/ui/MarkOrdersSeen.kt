/*
 * Marks the container's app orders as seen; call it from a coroutine.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer

suspend fun AppContainer.markOrdersSeen() = appOrders.markSeen()
