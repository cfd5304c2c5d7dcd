/*
 * Holds one app-order receipt as built by AppOrderReceipts.parse, with amounts in sen and two
 * derived values for display.
 */
package com.garnevel.core.posui.receipts

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/** Receipt row for an app order; amounts are in sen. */
data class AppOrderReceipt(
    val orderId: UUID,
    val orderNo: String,
    val receiptNo: String? = null,
    val at: OffsetDateTime? = null,
    val method: String = "",
    val paymentType: String = "",
    val status: String = "",
    val foodSen: Long = 0,
    val feeSen: Long = 0,
    val tipSen: Long = 0,
    val toShopSen: Long = 0,
    val feeTo: String? = null,
    val channel: String = "KhaiDelivery",
    val counter: Boolean = false,
) {
    /**
     * The match ignores case, so "webstore" also counts.
     */
    val isWebShop: Boolean
        get() = channel.equals("WebStore", ignoreCase = true)

    val amount: BigDecimal
        get() {
            // Shows toShopSen when the fee goes to the shop or food is zero; e.g. foodSen 1250
            // with feeTo null gives 12.50.
            val raw = if (feeTo.equals("Shop", ignoreCase = true) || foodSen <= 0) toShopSen else foodSen
            return BigDecimal.valueOf(raw, 2)
        }
}
