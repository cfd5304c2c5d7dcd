/*
 * Converts CustomerCreditLedger to and from a JSON object with PascalCase keys. The mapper reads
 * floats as exact BigDecimals, so Amount keeps its scale: 12.50 decodes as 12.50, not 12.5.
 * Encoding writes the enum fields as their Int values, and decoding accepts either that number or
 * the name. Required fields that are missing or malformed throw.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.garnevel.core.model.CustomerCreditLedger
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * JsonNode-based codec for CustomerCreditLedger using PascalCase keys and String UUIDs.
 * Keys are matched case-insensitively when decoding.
 */
object CustomerCreditLedgerCodec {
    private val mapper = JsonMapper.builder()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .nodeFactory(JsonNodeFactory.withExactBigDecimals(true))
        .build()
    
    fun decode(json: String): CustomerCreditLedger {
        val node = mapper.readTree(json)
        
        // Looks up a field by name, ignoring case
        fun decodeValue(name: String): JsonNode? {
            // Scans every field on each lookup and returns the first whose name matches, ignoring
            // case.
            return node.fields().asSequence()
                .find { (k, _) -> k.equals(name, ignoreCase = true) }
                ?.value
        }

        fun decodeText(name: String): String? {
            val value = decodeValue(name)
            // A missing key and an explicit JSON null both give null. Numeric nodes come back as
            // their text, which lets Amount and the enum fields arrive as numbers.
            return if (value == null || value.isNull) null else value.asText()
        }
        
        // A missing ID fails with IllegalArgumentException, and a malformed one fails inside
        // UUID.fromString.
        fun decodeId(name: String): UUID = UUID.fromString(requireNotNull(decodeText(name)))
        
        // Accepts either the numeric value or the enum name
        fun decodeEnum(name: String, names: List<String>): Int {
            val raw = requireNotNull(decodeText(name))
            // A numeric string is used as the index, and names are matched case-sensitively. For
            // EntryType, "Settlement" gives 1 and "2" gives 2. "3" or "settlement" gives an index
            // outside the list or -1, so the require fails.
            val idx = raw.toIntOrNull() ?: names.indexOf(raw)
            require(idx in names.indices)
            return idx
        }
        
        return CustomerCreditLedger(
            customerCreditLedgerId = decodeId("CustomerCreditLedgerId"),
            customerId = decodeId("CustomerId"),
            customerName = decodeText("CustomerName") ?: "",
            storeId = decodeId("StoreId"),
            receiptId = decodeId("ReceiptId"),
            receiptNo = decodeText("ReceiptNo") ?: "",
            entryType = decodeEnum("EntryType", listOf("Charge", "Settlement", "Adjustment")),
            status = decodeEnum("Status", listOf("Open", "Settled")),
            amount = requireNotNull(decodeText("Amount")).toBigDecimal(),
            date = LocalDate.parse(decodeText("Date")),
            dueDate = LocalDate.parse(decodeText("DueDate")),
            timestamp = OffsetDateTime.parse(decodeText("Timestamp")),
            settlementGroupId = decodeText("SettlementGroupId")?.let { UUID.fromString(it) },
            cashMovementId = decodeText("CashMovementId")?.let { UUID.fromString(it) },
            note = decodeText("Note"),
        )
    }
    
    fun encode(row: CustomerCreditLedger): String {
        return mapper.createObjectNode()
            .put("CustomerCreditLedgerId", row.customerCreditLedgerId.toString())
            .put("CustomerId", row.customerId.toString())
            .put("CustomerName", row.customerName)
            .put("StoreId", row.storeId.toString())
            .put("ReceiptId", row.receiptId.toString())
            .put("ReceiptNo", row.receiptNo)
            .put("EntryType", row.entryType)
            .put("Status", row.status)
            .put("Amount", row.amount)
            .put("Date", row.date.toString())
            .put("DueDate", row.dueDate.toString())
            .put("Timestamp", row.timestamp.toString())
            .put("SettlementGroupId", row.settlementGroupId?.toString())
            .put("CashMovementId", row.cashMovementId?.toString())
            .put("Note", row.note)
            .toString()
    }
}
