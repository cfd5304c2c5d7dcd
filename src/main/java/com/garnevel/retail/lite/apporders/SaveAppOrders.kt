package com.garnevel.retail.lite.apporders

/** Update external-ordering settings. */
internal suspend fun AppOrderClients.saveAppOrders(body: LiteAppOrderSave) =
    lite.save(storeId = storeId, body = body)
