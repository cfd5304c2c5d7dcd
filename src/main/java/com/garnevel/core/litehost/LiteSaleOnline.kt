package com.garnevel.core.litehost

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garnevel.core.liteonline.OnlineShopClient

/** The Lite sale screen's shop state: what is out of stock, and whether the till is taking online orders. */
class LiteSaleOnline(val client: OnlineShopClient) {

    /** Keyed by lower-cased item id; true = out of stock. */

    val soldOut = mutableStateMapOf<String, Boolean>()

    /** Whether the till is switched to taking online orders. */

    var takingOrders by mutableStateOf(false)

    /**
     * Lower-cases the lookup to match the map's keys; a missing key counts as in stock.
     */
    fun isSoldOut(productId: String): Boolean =
        soldOut[productId.lowercase()] == true

}
