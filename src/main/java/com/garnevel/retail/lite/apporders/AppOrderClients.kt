package com.garnevel.retail.lite.apporders

import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.khaimedia.MediaApi
import com.garnevel.feature.onlineorders.OnlineOrdersApi
import java.util.UUID

/**
 * Everything the app-order path needs, bundled into one value.
 */
class AppOrderClients(
    val storeId: UUID,
    val lite: LiteAppOrdersApi,
    val orders: OnlineOrdersApi,
    val khai: KhaiCounterClient,
    /**
     * Media client; null when not provided.
     */
    val media: MediaApi? = null,
)
