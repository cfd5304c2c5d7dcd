/*
 * Turns a delivery order's coordinates into one "lat,lng" string and builds the web link, geo link
 * and share text from it. Only from() creates instances, returning null unless the order is a
 * delivery with both coordinates set and in range. The getters rebuild their strings on every
 * read.
 */
package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder

/**
 * A delivery order's drop point as a shareable "lat,lng" pair.
 */
class DropPoint private constructor(
    private val point: String,
    private val order: OrderRequest,
) {
    val webUrl: String
        get() = "https://www.google.com/maps/search/?api=1&query=$point"

    val geoUrl: String
        get() {
            // Falls back from a blank customer name to the order number, then to empty; URLEncoder
            // writes spaces as "+", so they become %20.
            val label = URLEncoder.encode(
                order.customerName.takeUnless { it.isNullOrBlank() } ?: order.orderNo ?: "",
                "UTF-8",
            ).replace("+", "%20")
            val labelPart = if (label.isEmpty()) "" else "($label)"
            return "geo:$point?q=$point$labelPart"
        }

    val shareText: String
        get() = listOfNotNull(
            order.orderNo,
            order.customerName,
            order.deliveryAddressText,
            order.deliveryNotes,
            webUrl,
        ).map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    companion object {
        // Rounds to six decimals and drops trailing zeros, e.g. 3.14000000 becomes "3.14".
        private fun coord(v: BigDecimal): String =
            v.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        /** The drop point for [order], or null when it has no plottable location. */
        fun from(order: OrderRequest): DropPoint? {
            val lat = order.deliveryLatitude ?: return null
            val lng = order.deliveryLongitude ?: return null
            if (!order.isDelivery) return null
            // The limits are inclusive, so exactly 90 or -180 is accepted.
            if (lat.abs() > BigDecimal("90") || lng.abs() > BigDecimal("180")) return null
            return DropPoint("${coord(lat)},${coord(lng)}", order)
        }
    }
}
