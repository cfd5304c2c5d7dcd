package com.garnevel.retail.lite.apporders

/**
 * Pause external (app) orders.
 */
internal suspend fun AppOrderClients.pauseAppOrders() = lite.pause(storeId = storeId)
