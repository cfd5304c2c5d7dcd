package com.garnevel.core.fnbui.deliveryasks

import java.util.UUID

/**
 * What the hub needs to reach the server: the store and the API to ask it through.
 */
class DeliveryAsksSource(val storeId: UUID, val api: DeliveryAsksApi)
