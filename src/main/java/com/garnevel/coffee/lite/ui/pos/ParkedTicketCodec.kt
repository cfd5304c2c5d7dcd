package com.garnevel.coffee.lite.ui.pos

import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.LineItem
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * (De)serialises a cart's lines to the wire array a `HeldCart` carries, using
 * [JsonCodec.encodeLineItem]/[JsonCodec.decodeLineItem] so each parked line has the `LineItem` shape.
 * The display-only name rides alongside in a `Name` property, and the cart-only fields (discount
 * percent, variance option ids, open-amount flag, takeaway, cashier) are added as extra properties.
 */
object ParkedTicketCodec {

    /** Serialise [lines] to the `Items` JSON a `HeldCart` carries. [takeaway] is stored on every line
     *  as `CartTakeaway`. */
    fun encode(lines: List<CartLine>, cashier: String? = null, takeaway: Boolean = false): String {
        val arr = JsonCodec.mapper.createArrayNode()
        for (line in lines) {
            val item = LineItem(
                lineItemId = line.lineId,
                productId = line.productId,
                quantity = line.quantity,
                unitPrice = line.unitPrice,
                discount = line.discount,
                costPrice = line.costPrice,
                description = line.description,
                code = line.code,
                productCategory = line.productCategory,
                addOnItems = line.addOnItems,
                varianceCodes = line.varianceCodes,
            )
            // Inject the display-only + cart-only fields onto the normalised line shape.
            val node = JsonCodec.mapper.readTree(JsonCodec.encodeLineItem(item)) as ObjectNode
            // LineItem has no display name, so it rides as an extra property. Decoding falls back
            // to description, then to an empty string.
            node.put("Name", line.name)
            // The flag is repeated on every line, but takeaway() reads only the first line, so an
            // empty cart reads back as not takeaway.
            node.put("CartTakeaway", takeaway)
            // A blank cashier is left out, so cashier() returns null for it.
            if (!cashier.isNullOrBlank()) node.put("HeldCashier", cashier)
            // The percent is stored as plain text without exponent notation. When absent, decode
            // gets null.
            line.discountPercent?.let { node.put("CartDiscountPercent", it.toPlainString()) }
            // The ids array is always written, even when empty.
            val ids = node.putArray("CartVarianceIds")
            line.varianceIds.forEach { ids.add(it.toString()) }
            node.put("IsOpenAmount", line.isOpenAmount)
            arr.add(node)
        }
        return JsonCodec.mapper.writeValueAsString(arr)
    }

    /** Whether this ticket was held as a takeaway (the first line's CartTakeaway flag). */
    fun takeaway(json: String): Boolean = runCatching {
        // Malformed JSON or an empty array reads as false.
        JsonCodec.mapper.readTree(json).firstOrNull()?.path("CartTakeaway")?.asBoolean(false) ?: false
    }.getOrDefault(false)

    /** The cashier this cart was parked under (HeldCashier), or null for an unattributed hold. */
    fun cashier(json: String): String? = runCatching {
        // A missing property gives blank text, which becomes null.
        JsonCodec.mapper.readTree(json).firstOrNull()?.path("HeldCashier")?.asText()
            ?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Decode the `Items` JSON back into cart lines; a malformed element is skipped, not fatal. */
    fun decode(json: String): List<CartLine> {
        // Unparsable or non-array input yields an empty cart instead of throwing.
        val root = runCatching { JsonCodec.mapper.readTree(json) }.getOrNull() ?: return emptyList()
        if (!root.isArray) return emptyList()
        return root.mapNotNull { node ->
            runCatching {
                // Each element is decoded on its own, so a bad element drops only itself.
                val item = JsonCodec.decodeLineItem(node.toString())
                CartLine(
                    lineId = item.lineItemId,
                    productId = item.productId,
                    name = node.path("Name").takeIf { it.isTextual }?.asText() ?: item.description ?: "",
                    quantity = item.quantity,
                    unitPrice = item.unitPrice,
                    discount = item.discount,
                    discountPercent = node.path("CartDiscountPercent").asText().toBigDecimalOrNull(),
                    varianceIds = node.path("CartVarianceIds").mapNotNull {
                        // An unparsable id is dropped, and the rest of the line is kept.
                        runCatching { UUID.fromString(it.asText()) }.getOrNull()
                    },
                    code = item.code,
                    description = item.description,
                    productCategory = item.productCategory,
                    costPrice = item.costPrice,
                    addOnItems = item.addOnItems,
                    varianceCodes = item.varianceCodes,
                    isOpenAmount = node.path("IsOpenAmount").asBoolean(false),
                )
            }.getOrNull()
        }
    }
}
