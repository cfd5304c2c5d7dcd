/*
 * Turns a list of cart lines into one JSON array string and rebuilds the lines from that string.
 * Two readers pull the ticket-wide settings back out. Each element is the shared line-item JSON
 * object with cart-only properties added beside it, so encode and decode must agree on those
 * property names. The takeaway flag and cashier are copied onto every element, and the readers
 * look only at the first one. Bad input never throws: the readers fall back to false or null, and
 * decode skips elements it cannot read.
 */
package com.garnevel.mixedrice.lite.ui.pos

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.LineItem
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Round-trips live cart lines through a parked-ticket JSON array.
 *
 * Reuses the canonical [com.garnevel.core.wire.JsonCodec.encodeLineItem] /
 * `decodeLineItem` for everything the line item carries (qty, price,
 * add-ons, variance codes, …), then attaches the cart-only fields the
 * wire DTO doesn't model — [CartLine.name], [CartLine.discountPercent],
 * variance ids, the open-amount flag, plus the ticket's takeaway mode and
 * held cashier — as extra properties on the same JSON object.
 */
internal object ParkedTicketCodec {

    /**
     * A blank cashier is not written. An empty lines list gives an empty array, so takeaway and
     * cashier cannot be read back from it.
     */
    fun encode(lines: List<CartLine>, cashier: String? = null, takeaway: Boolean = false): String {
        val arr = JsonCodec.mapper.createArrayNode()
        for (line in lines) {
            val dto = LineItem(
                lineItemId = line.lineId,
                productId = line.productId,
                quantity = line.quantity,
                unitPrice = line.unitPrice,
                costPrice = line.costPrice,
                description = line.description,
                code = line.code,
                productCategory = line.productCategory,
                discount = line.discount,
                addOnItems = line.addOnItems,
                varianceCodes = line.varianceCodes,
                portionMultiplier = line.portionMultiplier,
                portionLabel = line.portionLabel,
            )
            // Writing the DTO to a string and parsing it again gives a mutable ObjectNode that
            // holds exactly the canonical fields, ready for the cart-only properties to be added.
            val lineNode = JsonCodec.mapper.readTree(JsonCodec.encodeLineItem(dto)) as ObjectNode
            lineNode.put("Name", line.name)
            lineNode.put("CartTakeaway", takeaway)
            cashier?.takeIf(String::isNotBlank)?.let { lineNode.put("HeldCashier", it) }
            // This is stored as a plain string, so a value such as 12.50 keeps its scale rather
            // than becoming a double.
            line.discountPercent?.let { lineNode.put("CartDiscountPercent", it.toPlainString()) }
            // The array is written even when empty, and each UUID is stored as its string form.
            val varianceIds = lineNode.putArray("CartVarianceIds")
            for (k in line.varianceIds) varianceIds.add(k.toString())
            lineNode.put("IsOpenAmount", line.isOpenAmount)
            arr.add(lineNode)
        }
        return JsonCodec.mapper.writeValueAsString(arr)
    }

    /** The parked ticket's takeaway mode (false when missing or unreadable). */
    fun takeaway(json: String): Boolean = runCatching {
        val arr = JsonCodec.mapper.readTree(json)
        arr.firstOrNull()?.path("CartTakeaway")?.asBoolean(false) ?: false
    }.getOrDefault(false)

    /** The cashier this ticket is held by (round-trips with [encode]'s 2nd arg). */
    fun cashier(json: String): String? = runCatching {
        val arr = JsonCodec.mapper.readTree(json)
        // A missing or blank property gives null rather than an empty name.
        arr.firstOrNull()?.path("HeldCashier")?.asText()?.takeIf(String::isNotBlank)
    }.getOrNull()

    fun decode(json: String): List<CartLine> {
        // Unparseable text or a root that is not an array gives an empty list instead of an error.
        val arr = runCatching { JsonCodec.mapper.readTree(json) }.getOrNull() ?: return emptyList()
        if (!arr.isArray) return emptyList()
        return buildList {
            for (node in arr) {
                // Each element is decoded on its own, and one that fails is skipped, so the result
                // can be shorter than the encoded array.
                val line = runCatching {
                    val dto = JsonCodec.decodeLineItem(node.toString())
                    // Name falls back to the description, then to empty, when missing or not a
                    // string. A non-numeric discount percent gives null, and each invalid variance
                    // id is dropped on its own.
                    CartLine(
                        lineId = dto.lineItemId,
                        productId = dto.productId,
                        name = node.path("Name").takeIf(JsonNode::isTextual)?.asText()
                            ?: dto.description.orEmpty(),
                        quantity = dto.quantity,
                        unitPrice = dto.unitPrice,
                        discount = dto.discount,
                        discountPercent = node.path("CartDiscountPercent").asText()
                            .toBigDecimalOrNull(),
                        code = dto.code,
                        description = dto.description,
                        productCategory = dto.productCategory,
                        costPrice = dto.costPrice,
                        addOnItems = dto.addOnItems,
                        varianceCodes = dto.varianceCodes,
                        varianceIds = node.path("CartVarianceIds")
                            .mapNotNull { runCatching { UUID.fromString(it.asText()) }.getOrNull() },
                        portionMultiplier = dto.portionMultiplier,
                        portionLabel = dto.portionLabel,
                        isOpenAmount = node.path("IsOpenAmount").asBoolean(false),
                    )
                }.getOrNull()
                if (line != null) add(line)
            }
        }
    }
}
