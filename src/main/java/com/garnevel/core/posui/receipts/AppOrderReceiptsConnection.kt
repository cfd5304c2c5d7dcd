/*
 * Groups a base URL, a token and a store id into one value.
 */
package com.garnevel.core.posui.receipts

import java.util.UUID

class AppOrderReceiptsConnection(
    val baseUrl: String,
    val token: String,
    val storeId: UUID,
)
