/*
 * Reads loosely keyed JSON into Khai model objects and builds the JSON body for a counter
 * proposal. Private JsonNode extensions do all key lookups: text tries the key as given, then with
 * its first letter lowercased. money, time and id parse that text and fall back to zero or null
 * when it fails. change, refund and goodwill return null or empty for the wrong node kind, and
 * proposal checks its preconditions before writing through JsonCodec.mapper.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.model.KhaiChange
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiGoodwill
import com.garnevel.core.model.KhaiRefund
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRequest

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * JSON wire helper for the counter proposal. Reads [KhaiChange] / [KhaiRefund] / [KhaiGoodwill]
 * from JSON (tolerant of PascalCase/camelCase keys and string-or-number money), and can
 * serialize a proposal out.
 */
object KhaiCounterWire {

    /**
     * Only the first character changes, so "ProductId" falls back to "productId" and "URL" falls
     * back to "uRL". A JSON null is treated the same as a missing key.
     */
    private fun JsonNode.text(key: String): String? {
        // Simple node accessor: if no key found, try lowercasing just the first character.
        var k = key
        var n = get(k)
        if (n == null) {
            if (k.isNotEmpty()) {
                k = k[0].toString().lowercase() + k.substring(1)
            }
            n = get(k)
        }
        // asText gives a number node's textual form, so a numeric 12.5 and the string "12.5" both
        // parse the same way in money.
        return n?.takeUnless { it.isNull }?.asText()
    }
    /**
     * A missing or unparsable amount becomes zero rather than null, so callers cannot tell an
     * absent amount from 0.
     */
    private fun JsonNode.money(key: String): BigDecimal = text(key)?.toBigDecimalOrNull() ?: BigDecimal.ZERO
    /**
     * Text that OffsetDateTime.parse rejects, such as a timestamp without an offset, yields null
     * instead of throwing.
     */
    private fun JsonNode.time(key: String): OffsetDateTime? = text(key)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
    private fun JsonNode.id(key: String): UUID? = text(key)?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    fun swap(n: JsonNode): KhaiSwap? {
        // A swap without a parsable ProductId is dropped. The name prefers Description, then Name,
        // then empty.
        val pid = n.id("ProductId") ?: return null
        return KhaiSwap(productId = pid, name = n.text("Description") ?: n.text("Name") ?: "", price = n.money("UnitPrice"))
    }

    /** A [KhaiChange] from a JSON object, or null. */
    fun change(n: JsonNode?): KhaiChange? {
        if (n == null || !n.isObject) return null
        // Only "Lines" and "lines" are tried here, because get is called directly rather than
        // through text. Entries without a parsable LineId are skipped.
        val decisions = (n.get("Lines") ?: n.get("lines"))?.mapNotNull { ln ->
            val lid = ln.id("LineId") ?: return@mapNotNull null
            // A missing Decision defaults to "Make". A swap is attached only when SwapProductId
            // parses as a UUID.
            KhaiDecision(
                lineId = lid,
                decision = ln.text("Decision") ?: "Make",
                swap = ln.id("SwapProductId")?.let { KhaiSwap(it, ln.text("SwapDescription") ?: "", ln.money("SwapUnitPrice")) },
            )
        } ?: emptyList()
        // Status defaults to empty. The three timestamps stay null when they are absent or cannot
        // be parsed.
        return KhaiChange(
            status = n.text("Status") ?: "",
            respondBy = n.time("RespondBy"),
            proposedAt = n.time("ProposedAt"),
            respondedAt = n.time("RespondedAt"),
            note = n.text("Note"),
            lines = decisions,
            newFoodTotal = n.money("NewFoodTotal"),
        )
    }

    /** A [KhaiRefund] from a JSON object, or null. */
    fun refund(n: JsonNode?): KhaiRefund? {
        if (n == null || !n.isObject) return null
        // Method defaults to "Bank". ShopSlipStoreId and DueBy stay nullable.
        return KhaiRefund(
            amount = n.money("Amount"),
            reason = n.text("Reason") ?: "",
            dueBy = n.time("DueBy"),
            status = n.text("Status") ?: "",
            method = n.text("Method") ?: "Bank",
            payeeDuitNowId = n.text("PayeeDuitNowId") ?: "",
            payeeName = n.text("PayeeName") ?: "",
            shopSlipStoreId = n.text("ShopSlipStoreId"),
        )
    }

    /** The goodwill ledger from a JSON array; empty when there is none. */
    fun goodwill(n: JsonNode?): List<KhaiGoodwill> {
        if (n == null || !n.isArray) return emptyList()
        // GrantedAt is preferred. At is used only when GrantedAt is missing or cannot be parsed.
        return n.map { g ->
            KhaiGoodwill(
                amount = g.money("Amount"),
                note = g.text("Note"),
                at = g.time("GrantedAt") ?: g.time("At"),
            )
        }
    }

    /** Serialize the counter-proposal body as JSON; every sold-out product must be on the order. */
    fun proposal(
        order: OrderRequest,
        lines: List<KhaiDecision>,
        note: String,
        soldOut: Set<UUID>,
        staff: String,
    ): String {
        // Both require calls throw IllegalArgumentException before anything is serialized.
        require(KhaiCounter.canPropose(order, lines))
        // Each sold-out id must match some order item's productId. An empty set always passes.
        require(soldOut.all { p -> order.items.any { it.productId == p } })
        val mapper = JsonCodec.mapper
        // A note that trims to empty is written as null. Lines without a swap get null values in
        // all three swap fields.
        return mapper.writeValueAsString(
            mapOf(
                "Lines" to lines.map { l ->
                    mapOf(
                        "LineId" to l.lineId,
                        "Decision" to l.decision,
                        "SwapProductId" to l.swap?.productId,
                        "SwapDescription" to l.swap?.name,
                        "SwapUnitPrice" to l.swap?.price,
                    )
                },
                "Note" to note.trim().ifEmpty { null },
                "MarkSoldOut" to soldOut,
                "Staff" to staff,
            )
        )
    }
}
