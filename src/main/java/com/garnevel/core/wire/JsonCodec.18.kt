package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal

/**
 * Each writer has a reader using the same PascalCase keys; renaming a key on one side silently
 * turns that field into its default on read.
 */
object JsonCodec {

    // ── Payment ───────────────────────────────────────────────────────────────

    private fun writePayment(node: ObjectNode, p: Payment) {
        node.put("PaymentId",   p.paymentId.toString())
        node.put("PaymentTypeId", p.paymentTypeId.toString())
        node.put("TicketId",    p.ticketId.toString())
        node.put("ReceiptId",   p.receiptId.toString())
        node.put("SalesTillId", p.salesTillId.toString())
        node.put("Name",        p.name)
        node.put("Code",        p.code)
        node.putDate("Date",    p.date)
        node.putOdt("Timestamp", p.timestamp)
        node.putDec("Amount",    p.amount)
        node.putDec("Tendered",  p.tendered)
        // Written by enum name and read back with valueOf, so renaming a TicketStatus constant
        // makes stored payments read back as Completed.
        node.put("Status",       p.status.name)
        node.putDec("TipAmount", p.tipAmount)
        // The reader also matches PaymentChannel by cs.toString(), so either form round-trips.
        node.put("PaymentChannel", p.paymentChannel.name)
        // Always written as a name; readPayment also accepts an integer index for this key.
        node.put("GatewayStatus", p.gatewayStatus)
        node.putStr("GatewayProvider",           p.gatewayProvider)
        node.putStr("GatewayTransactionId",      p.gatewayTransactionId)
        node.putGuid("ShoppingVoucherId",         p.shoppingVoucherId)
        node.putGuid("ShoppingVoucherCheckoutId", p.shoppingVoucherCheckoutId)
        node.putStr("ShoppingVoucherCode",       p.shoppingVoucherCode)
        node.putDec("ShoppingVoucherFaceValue",  p.shoppingVoucherFaceValue)
        node.putDec("ShoppingVoucherUnusedValue", p.shoppingVoucherUnusedValue)
        node.putDec("ShoppingVoucherCashChange", p.shoppingVoucherCashChange)
        // TradeIn object - only written when present
        p.tradeIn?.let { node.putTradeIn("TradeIn", it) }
        // readPayment reads these back from SyncStatus, LastSyncDirection, DrainedTimestamp and
        // LastSyncError, so the keys written here must match.
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
    }

    /**
     * Nothing here throws on bad input: missing ids become EMPTY_UUID, missing amounts zero, and
     * an unknown enum name falls back to Completed, Cash, Synced or None.
     */
    private fun readPayment(node: JsonNode): Payment = Payment(
        paymentId   = node.uuid("PaymentId") ?: EMPTY_UUID,
        paymentTypeId = node.uuid("PaymentTypeId") ?: EMPTY_UUID,
        ticketId    = node.uuid("TicketId") ?: EMPTY_UUID,
        receiptId   = node.uuid("ReceiptId") ?: EMPTY_UUID,
        salesTillId = node.uuid("SalesTillId") ?: EMPTY_UUID,
        name        = node.str("Name") ?: "",
        code        = node.str("Code") ?: "",
        date        = node.date("Date") ?: JSON_EPOCH_DATE,
        timestamp   = node.odt("Timestamp") ?: JSON_EPOCH_TIME,
        amount      = node.dec("Amount") ?: BigDecimal.ZERO,
        tendered    = node.dec("Tendered") ?: BigDecimal.ZERO,
        status      = node.str("Status")?.let { runCatching { TicketStatus.valueOf(it) }.getOrNull() }
                          ?: TicketStatus.Completed,
        tipAmount   = node.dec("TipAmount") ?: BigDecimal.ZERO,
        paymentChannel = node.str("PaymentChannel")
            ?.let { s -> com.garnevel.core.model.PaymentChannel.entries.find { it.name == s || it.cs.toString() == s } }
            ?: com.garnevel.core.model.PaymentChannel.Cash,
        // GatewayStatus may arrive as either a string name ("Authorized") or an
        // integer enum index (0..5). Normalize to the string name.
        gatewayStatus = node.str("GatewayStatus")?.let { s ->
            val names = listOf("Pending", "Authorized", "Captured", "Failed", "Cancelled", "Refunded")
            val idx = s.toIntOrNull()
            // A numeric string in range maps to its name, so "2" reads as "Captured"; an
            // out-of-range index such as "7" is kept unchanged as "7".
            if (idx != null) names.getOrNull(idx) ?: s else s
        } ?: "Pending",
        gatewayProvider         = node.str("GatewayProvider"),
        gatewayTransactionId    = node.str("GatewayTransactionId"),
        shoppingVoucherId       = node.uuid("ShoppingVoucherId"),
        shoppingVoucherCheckoutId = node.uuid("ShoppingVoucherCheckoutId"),
        shoppingVoucherCode     = node.str("ShoppingVoucherCode"),
        shoppingVoucherFaceValue = node.dec("ShoppingVoucherFaceValue") ?: BigDecimal.ZERO,
        shoppingVoucherUnusedValue = node.dec("ShoppingVoucherUnusedValue") ?: BigDecimal.ZERO,
        shoppingVoucherCashChange  = node.dec("ShoppingVoucherCashChange") ?: BigDecimal.ZERO,
        tradeIn     = readTradeIn(node.field("TradeIn")),
        syncStatus  = node.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() }
                          ?: SyncStatus.Synced,
        lastSyncDirection = node.str("LastSyncDirection")
                                ?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() }
                                ?: SyncDirection.None,
        drainedTimestamp  = node.odt("DrainedTimestamp"),
        lastSyncError     = node.str("LastSyncError"),
    )

    // ── AddOnItem / LineItem / ReturnedLineItem ───────────────────────────────

    private fun ObjectNode.putAddOns(key: String, items: List<AddOnItem>) {
        // Jackson's putArray replaces any existing value at the key, and an empty list is written
        // as [] rather than left absent.
        val arr = putArray(key)
        items.forEach { item ->
            arr.addObject().apply {
                put("AddOnId",     item.addOnId.toString())
                putDec("Quantity",    item.quantity)
                putDec("UnitPrice",   item.unitPrice)
                putDec("Discount",    item.discount)
                putStr("TaxCode",     item.taxCode)
                putDec("TaxRate",     item.taxRate)
                putStr("Description", item.description)
                putGuid("TaxId", item.taxId)
                putDec("Tax", item.tax)
            }
        }
    }

    /**
     * Only addOnId, quantity and unitPrice get defaults on read; the other fields stay null when
     * absent.
     */
    private fun JsonNode.addOns(key: String): List<AddOnItem> {
        // A missing key reads as an empty list instead of failing.
        val arr = field(key) ?: return emptyList()
        // A value that is present but not an array is also treated as an empty list.
        if (!arr.isArray) return emptyList()
        return buildList {
            arr.forEach { n ->
                add(AddOnItem(
                    addOnId     = n.uuid("AddOnId") ?: EMPTY_UUID,
                    quantity    = n.dec("Quantity") ?: BigDecimal.ZERO,
                    unitPrice   = n.dec("UnitPrice") ?: BigDecimal.ZERO,
                    discount    = n.dec("Discount"),
                    taxCode     = n.str("TaxCode"),
                    taxRate     = n.dec("TaxRate"),
                    description = n.str("Description"),
                    taxId       = n.uuid("TaxId"),
                    tax         = n.dec("Tax"),
                ))
            }
        }
    }

    private fun ObjectNode.putLineItems(key: String, items: List<LineItem>) {
        val arr = putArray(key)
        items.forEach { arr.addObject().writeLineItem(it) }
    }

    private fun JsonNode.lineItems(key: String): List<LineItem> {
        // Same leniency as addOns: missing or non-array gives an empty list.
        val arr = field(key) ?: return emptyList()
        if (!arr.isArray) return emptyList()
        return buildList { arr.forEach { add(it.readLineItem()) } }
    }

    private fun ObjectNode.putPayments(key: String, items: List<Payment>) {
        val arr = putArray(key)
        // Payments inside a list use the same key layout as a standalone payment.
        items.forEach { writePayment(arr.addObject(), it) }
    }

    private fun JsonNode.payments(key: String): List<Payment> {
        val arr = field(key) ?: return emptyList()
        if (!arr.isArray) return emptyList()
        return buildList { arr.forEach { add(readPayment(it)) } }
    }

    private fun ObjectNode.putReturnedLineItems(key: String, items: List<ReturnedLineItem>) {
        val arr = putArray(key)
        items.forEach { r ->
            arr.addObject().apply {
                put("LineItemId",     r.lineItemId.toString())
                put("ProductId",      r.productId.toString())
                putStr("Code",        r.code)
                putStr("Description", r.description)
                putDec("Quantity",    r.quantity)
                putDec("UnitPrice",   r.unitPrice)
                putDec("Tax",         r.tax)
                // Add-ons are nested per returned line and read back by addOns with the same keys.
                putAddOns("AddOnItems",  r.addOnItems)
                putDec("ReturnedQuantity", r.returnedQuantity)
                putDec("ValueFactor",     r.valueFactor)
                putGuid("ReturnedPolicyId", r.returnedPolicyId)
                putDec("AllocatedReturnedAmount", r.allocatedReturnedAmount)
                putDec("Discount", r.discount)
                // Nullable Boolean - must be explicit null, not absent
                if (r.priceIncludesTax == null) putNull("PriceIncludesTax")
                else put("PriceIncludesTax", r.priceIncludesTax)
                putDec("BillDiscountShare", r.billDiscountShare)
                // Written even when ONE; the reader supplies ONE only when the key is absent.
                putDec("PortionMultiplier", r.portionMultiplier)
            }
        }
    }

    /**
     * A missing PortionMultiplier reads as ONE, not zero, while ValueFactor,
     * AllocatedReturnedAmount and ReturnedPolicyId stay null when absent.
     */
    private fun JsonNode.returnedLineItems(key: String): List<ReturnedLineItem> {
        val arr = field(key) ?: return emptyList()
        if (!arr.isArray) return emptyList()
        return buildList {
            arr.forEach { n ->
                add(ReturnedLineItem(
                    lineItemId          = n.uuid("LineItemId") ?: EMPTY_UUID,
                    productId           = n.uuid("ProductId") ?: EMPTY_UUID,
                    code                = n.str("Code"),
                    description         = n.str("Description"),
                    quantity            = n.dec("Quantity") ?: BigDecimal.ZERO,
                    unitPrice           = n.dec("UnitPrice") ?: BigDecimal.ZERO,
                    tax                 = n.dec("Tax") ?: BigDecimal.ZERO,
                    addOnItems          = n.addOns("AddOnItems"),
                    returnedQuantity    = n.dec("ReturnedQuantity") ?: BigDecimal.ZERO,
                    valueFactor         = n.dec("ValueFactor"),
                    returnedPolicyId    = n.uuid("ReturnedPolicyId"),
                    allocatedReturnedAmount = n.dec("AllocatedReturnedAmount"),
                    discount            = n.dec("Discount") ?: BigDecimal.ZERO,
                    priceIncludesTax    = n.boolOrNull("PriceIncludesTax"),
                    billDiscountShare   = n.dec("BillDiscountShare") ?: BigDecimal.ZERO,
                    portionMultiplier   = n.dec("PortionMultiplier") ?: BigDecimal.ONE,
                ))
            }
        }
    }

}
