/*
 * Converts cart lines to a JSON array and back so a held ticket can be restored. Each element
 * starts as the wire LineItem encoding, and the extra properties are added to the same node. The
 * property names written by encode must match the ones that decode and cashier read.
 */
package com.garnevel.retail.lite.ui.pos

import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.LineItem
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** Serialises cart lines to the canonical wire LineItem JSON plus cart-only fields such as "CartName", so a parked ticket can be recalled. */
object ParkedTicketCodec {

    /**
     * The cashier is written onto every line, but cashier() reads only the first, so an empty list
     * keeps no cashier.
     */
    fun encode(lines: List<CartLine>, cashier: String? = null): String {
        val arr = JsonCodec.mapper.createArrayNode()
        for (l in lines) {
            // LineItemId carries the CartLine identity so it survives a park/recall round trip.
            val li = LineItem(
                lineItemId = l.lineId,
                productId = l.productId,
                quantity = l.quantity,
                unitPrice = l.unitPrice,
                costPrice = l.costPrice,
                description = l.description,
                code = l.code,
                productCategory = l.productCategory,
                discount = l.discount,
                addOnItems = l.addOnItems,
                varianceCodes = l.varianceCodes,
            )
            // Re-parsing the encoded LineItem into an ObjectNode lets extra fields sit beside the
            // wire fields without changing LineItem.
            val node = JsonCodec.mapper.readTree(JsonCodec.encodeLineItem(li)) as ObjectNode
            node.put("CartName", l.name) // UI display name
            // A null or blank cashier writes no field, so cashier() later returns null.
            cashier?.takeIf { it.isNotBlank() }?.let { node.put("HeldCashier", it) }
            // toPlainString avoids exponent form, so 1E+1 is written as "10" for
            // toBigDecimalOrNull to read back.
            l.discountPercent?.let { node.put("CartDiscountPercent", it.toPlainString()) }
            val vArr = node.putArray("CartVarianceIds")
            l.varianceIds.forEach { vArr.add(it.toString()) }
            arr.add(node)
        }
        return JsonCodec.mapper.writeValueAsString(arr)
    }

    /**
     * Returns null rather than throwing when parsing fails, the array is empty, or the field is
     * missing or blank.
     */
    fun cashier(json: String): String? = runCatching {
        val root = JsonCodec.mapper.readTree(json)
        val first = root.firstOrNull()
        first?.path("HeldCashier")?.asText()?.ifBlank { null }
    }.getOrNull()

    fun decode(json: String): List<CartLine> {
        val root = JsonCodec.mapper.readTree(json)
        // Unlike cashier(), malformed input throws here.
        require(root.isArray) { "Parked ticket lines must be a JSON array." }
        // A missing discount percent becomes null, and any variance id that fails to parse is
        // dropped without failing the line.
        return root.map { node ->
            val li = JsonCodec.decodeLineItem(node.toString())
            CartLine(
                // Restore the line identity (a missing or zero id gets a fresh one) and the variance ids.
                lineId = li.lineItemId.takeIf { it != UUID(0, 0) } ?: UUID.randomUUID(),
                productId = li.productId,
                name = node.get("CartName")?.asText()?.takeIf { it.isNotBlank() }
                    ?: li.description
                    ?: li.code
                    ?: "",
                quantity = li.quantity,
                unitPrice = li.unitPrice,
                discount = li.discount,
                discountPercent = node.path("CartDiscountPercent").asText().toBigDecimalOrNull(),
                varianceIds = node.path("CartVarianceIds")
                    .mapNotNull { runCatching { UUID.fromString(it.asText()) }.getOrNull() },
                code = li.code,
                description = li.description,
                productCategory = li.productCategory,
                costPrice = li.costPrice,
                addOnItems = li.addOnItems,
                varianceCodes = li.varianceCodes,
            )
        }
    }
}
