package com.garnevel.core.posui.receipts

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.posui.R
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Parsing and matching helpers for app order receipts. */
object AppOrderReceipts {
    /**
     * Caps how many dates days() returns.
     */
    const val MAX_DAYS: Int = 7

    /** String resource for a payment type's label, or null if the type is unknown. */
    fun paymentTypeLabel(type: String): Int? = when (type.lowercase()) {
        "cashatpickup" -> R.string.aor_pay_cash_pickup
        "cashondelivery" -> R.string.aor_pay_cod
        "qr" -> R.string.aor_pay_qr
        "promptpayqr" -> R.string.aor_pay_promptpay
        "duitnowqr" -> R.string.aor_pay_duitnow
        "banktransfer" -> R.string.aor_pay_transfer
        else -> null
    }

    /**
     * Matches case-insensitively, the same QR types paymentTypeLabel knows.
     */
    fun isQr(type: String): Boolean = type.lowercase() in setOf("qr", "promptpayqr", "duitnowqr")

    fun parse(text: String): List<AppOrderReceipt> {
        if (text.isBlank()) return emptyList()
        // Malformed JSON throws here and is not caught.
        val root = JsonCodec.mapper.readTree(text)
        // Accepts a bare array or an object wrapping one; the first array-valued key in this order
        // wins, otherwise the result is empty.
        val array = when {
            root.isArray -> root
            else -> listOf("value", "Receipts", "receipts", "Items", "items")
                .mapNotNull(root::get)
                .firstOrNull { it.isArray }
        } ?: return emptyList()

        // Newest first; rows with no parsable timestamp sort last.
        return array.mapNotNull(::row).sortedByDescending { it.at }
    }

    private fun row(n: JsonNode): AppOrderReceipt? {
        // A row whose OrderId is missing or not a UUID is dropped.
        val id = field(n, "OrderId")?.asText()?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: return null
        return AppOrderReceipt(
            orderId = id,
            orderNo = field(n, "OrderNo")?.asText().orEmpty(),
            receiptNo = field(n, "ReceiptNo")?.asText()?.takeIf { it.isNotBlank() },
            at = field(n, "At")?.asText()?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
            method = field(n, "Method")?.asText().orEmpty(),
            paymentType = field(n, "PaymentType")?.asText().orEmpty(),
            status = field(n, "Status")?.asText().orEmpty(),
            foodSen = sen(n, "FoodSen"),
            feeSen = sen(n, "FeeSen"),
            tipSen = sen(n, "TipSen"),
            toShopSen = sen(n, "ToShopSen"),
            feeTo = field(n, "FeeTo")?.asText()?.takeIf { it.isNotBlank() },
            channel = field(n, "Channel")?.asText()?.takeIf { it.isNotBlank() }
                ?: "KhaiDelivery",
            counter = field(n, "Counter")?.asBoolean() ?: false,
        )
    }

    /** Local date range, newest first, hard-capped to 7 days. */
    fun days(start: LocalDate, endInclusive: LocalDate): List<LocalDate> {
        if (endInclusive.isBefore(start)) return emptyList()
        // Walks back from endInclusive, so a 10-day range yields only its newest 7 days.
        return generateSequence(endInclusive) { it.minusDays(1) }
            .takeWhile { !it.isBefore(start) }
            .take(MAX_DAYS)
            .toList()
    }

    fun matches(row: AppOrderReceipt, term: String): Boolean {
        val trimmed = term.trim()
        // A blank term matches every row.
        if (trimmed.isEmpty()) return true
        return row.orderNo.contains(trimmed, true)
            || row.receiptNo?.contains(trimmed, true) == true
            || row.paymentType.contains(trimmed, true)
    }

    /** Looks up [name], falling back to its camelCase form; JSON null counts as missing. */
    private fun field(node: JsonNode, name: String): JsonNode? {
        // For example, "OrderId" also tries "orderId".
        val value = node.get(name)
            ?: node.get(name.replaceFirstChar { it.lowercase() })
        return value?.takeUnless { it.isNull }
    }

    /**
     * Numeric strings are parsed; missing, null or non-numeric values become 0.
     */
    private fun sen(node: JsonNode, name: String): Long = field(node, name)?.let { value ->
        if (value.isNumber) value.asLong()
        else value.asText().toLongOrNull() ?: 0L
    } ?: 0L
}
