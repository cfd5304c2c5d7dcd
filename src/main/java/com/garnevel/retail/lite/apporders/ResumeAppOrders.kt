package com.garnevel.retail.lite.apporders

/**
 * Resume external (app) orders.
 */
internal suspend fun AppOrderClients.resumeAppOrders() = lite.resume(storeId = storeId)
