package com.garnevel.core.fnbui.liteorders

import java.util.UUID

/**
 * A store's inbound-orders connection. [token] is the optional API
 * bearer token.
 */
class LiteOrdersConnection(
    val storeId: UUID,
    val baseUrl: String,
    val api: LiteFnbOrdersApi,
    val token: String? = null,
)
