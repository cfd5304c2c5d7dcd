package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.KhaiChange
import com.garnevel.core.model.KhaiGoodwill
import com.garnevel.core.model.KhaiRefund
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestFulfillmentType
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.OrderStatusChange
import com.garnevel.core.model.SettlementPaymentMethod
import com.garnevel.core.model.SettlementStatus
import com.garnevel.core.model.StallDayEvent
import com.garnevel.core.model.StallSupplierSettlement
import java.math.BigDecimal

// JSON decoders for stall settlements, order requests, status history and order lines.
object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    /**
     * A missing or non-array field gives an empty list. In each event a missing Type or
     * Description becomes "", a missing Timestamp becomes JSON_EPOCH_TIME, and Amount,
     * SupplierName and ReferenceId stay null.
     */
    private fun JsonNode.stallDayEvents(field: String) =
        field(field)?.takeIf { it.isArray }?.map {
            StallDayEvent(
                type = it.str("Type") ?: "",
                description = it.str("Description") ?: "",
                amount = it.dec("Amount"),
                supplierName = it.str("SupplierName"),
                referenceId = it.uuid("ReferenceId"),
                timestamp = it.odt("Timestamp") ?: JSON_EPOCH_TIME,
            )
        } ?: emptyList()

    /**
     * Besides parse errors, this throws IllegalStateException when the id is missing and
     * IllegalArgumentException when Status is not a SettlementStatus name. An unknown
     * PaymentMethod does not throw; it falls back to Cash.
     */
    @Throws(JsonProcessingException::class)
    fun decodeStallSupplierSettlement(json: String): StallSupplierSettlement {
        // Malformed JSON throws here before any field is read.
        val n = mapper.readTree(json)
        return StallSupplierSettlement(
            id = n.uuid("StallSupplierSettlementId")
                ?: error("StallSupplierSettlement.Id missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            supplierId = n.uuid("SupplierId") ?: EMPTY_UUID,
            supplierName = n.str("SupplierName") ?: "",
            periodFrom = n.date("PeriodFrom") ?: JSON_EPOCH_DATE,
            periodTo = n.date("PeriodTo") ?: JSON_EPOCH_DATE,
            collectedAt = n.odt("CollectedAt"),
            status = n.str("Status")?.let { SettlementStatus.valueOf(it) } ?: SettlementStatus.Draft,
            totalSoldCost = n.dec("TotalSoldCost") ?: BigDecimal.ZERO,
            totalReturnedCost = n.dec("TotalReturnedCost") ?: BigDecimal.ZERO,
            netPayable = n.dec("NetPayable") ?: BigDecimal.ZERO,
            commissionAmount = n.dec("CommissionAmount") ?: BigDecimal.ZERO,
            paymentMethod = n.str("PaymentMethod")
                ?.let { runCatching { SettlementPaymentMethod.valueOf(it) }.getOrNull() }
                ?: SettlementPaymentMethod.Cash,
            paymentReference = n.str("PaymentReference"),
            notes = n.str("Notes"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun decodeOrderRequest(json: String): OrderRequest {
        val n = mapper.readTree(json)
        // Items is used only when it is an array. If it is absent or holds a non-array value,
        // Lines is read instead. When neither is an array, the order has no lines.
        val itemsNode = n.field("Items")
        val lines = n.orderLines(if (itemsNode != null && itemsNode.isArray) "Items" else "Lines")

        // Khai counter fields: absent keys decode to null, zero or nothing waiting.
        // The nested note groups decode via KhaiCounterWire.
        val khaiChanges: KhaiChange? = KhaiCounterWire.change(n.field("Changes"))
        val khaiRefund: KhaiRefund? = KhaiCounterWire.refund(n.field("Refund"))
        val khaiGoodwill: List<KhaiGoodwill> = KhaiCounterWire.goodwill(n.field("Goodwill"))
        val acceptBy = n.odt("AcceptBy") // null when absent
        // A missing credit is stored as zero, not null, so callers can do arithmetic on it without
        // a null check.
        val creditApplied = n.dec("CreditApplied") ?: BigDecimal.ZERO
        val counterReceiptNo = n.str("CounterReceiptNo")
        // Either `KhaiSelfDelivery` or its `SelfDelivery` alias flags self-delivery; neither ⇒ false.
        val selfDelivery = n.bool("KhaiSelfDelivery") || n.bool("SelfDelivery")
        // Rider charge in whole sen; absent or non-numeric node ⇒ 0.
        val payRiderSen = n.field("PayRiderSen")?.takeIf { it.isNumber || it.isTextual }?.asLong() ?: 0L
        // Shop-paid rider charge in whole sen; absent or non-numeric node ⇒ 0.
        val shopPaysRiderSen = n.field("ShopPaysRiderSen")?.takeIf { it.isNumber || it.isTextual }?.asLong() ?: 0L
        // Read `WaitingFor` top-level, else nested under `Payment.WaitingFor`; blank ⇒ null.
        val waitingFor = (n.str("WaitingFor") ?: n.field("Payment")?.str("WaitingFor"))?.takeIf { it.isNotBlank() }

        // Optional fields; absent keys decode to null.
        val fulfillmentType = n.str("FulfillmentType")
            ?.let { runCatching { OrderRequestFulfillmentType.valueOf(it) }.getOrNull() }
        val source = n.str("Source")
        val tableNumber = n.str("TableNumber")
        val deliveryCharges = n.dec("DeliveryCharges")
        val deliveryContactName = n.str("DeliveryContactName")
        val deliveryContactPhone = n.str("DeliveryContactPhone")
        val driverId = n.uuid("DriverId")
        val driverName = n.str("DriverName")
        val externalPlatform = n.str("ExternalPlatform")
        val externalOrderId = n.str("ExternalOrderId")
        val resolutionReason = n.str("ResolutionReason")
        val orderNo = n.str("OrderNo")
        val pickUpCharges = n.dec("PickUpCharges")
        val scheduledPickup = n.odt("ScheduledPickup")
        val paymentStatus = n.str("PaymentStatus")
        val paymentProofStoreId = n.str("PaymentProofStoreId")
        val paymentVerifiedBy = n.str("PaymentVerifiedBy")
        val discount = n.dec("Discount")
        val customerWhatsApp = n.str("CustomerWhatsApp")
        val customerLineId = n.str("CustomerLineId")
        val deliveryLatitude = n.dec("DeliveryLatitude")
        val deliveryLongitude = n.dec("DeliveryLongitude")

        // Unusable history entries are dropped one by one; they never fail the whole decode.
        val statusHistory = n.statusHistory("StatusHistory")
        // Unknown reason names decode to null.
        val rejectReason = n.str("RejectReasonCode")
            ?.let { runCatching { OrderRejectReason.valueOf(it) }.getOrNull() }

        // Only OrderRequestId is required; without it this throws IllegalStateException. A missing
        // or unknown Status becomes Pending. Method and FulfillmentType become null when unknown.
        // Channel matches either an entry's name or its cs rendered as a string, and null if
        // neither matches.
        return OrderRequest(
            id = n.uuid("OrderRequestId") ?: error("OrderRequest.OrderRequestId missing"),
            customerName = n.str("CustomerName") ?: "",
            customerPhone = n.str("CustomerPhone") ?: "",
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            orderDate = n.odt("OrderMade"),
            deliveryDate = n.date("Date"),
            deliveryOption = n.str("Method")?.let { runCatching { DeliveryOptions.valueOf(it) }.getOrNull() },
            status = n.str("Status")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } ?: OrderRequestStatus.Pending,
            channel = n.str("Channel")?.let { raw -> OrderChannel.entries.firstOrNull { it.name == raw || it.cs.toString() == raw } },
            stallDayId = n.uuid("StallDayId"),
            deliveryAddressLine1 = n.str("DeliveryAddressLine1"),
            deliveryAddressLine2 = n.str("DeliveryAddressLine2"),
            deliveryArea = n.str("DeliveryArea"),
            deliveryCity = n.str("DeliveryCity"),
            deliveryNotes = n.str("DeliveryNotes"),
            paymentMethod = n.str("PaymentMethod"),
            specialRequest = n.str("SpecialRequest"),
            acceptedAt = n.odt("AcceptedAt"),
            lines = lines,
            fulfillmentType = fulfillmentType,
            source = source,
            tableNumber = tableNumber,
            deliveryCharges = deliveryCharges,
            deliveryContactName = deliveryContactName,
            deliveryContactPhone = deliveryContactPhone,
            driverId = driverId,
            driverName = driverName,
            externalPlatform = externalPlatform,
            externalOrderId = externalOrderId,
            resolutionReason = resolutionReason,
            orderNo = orderNo,
            pickUpCharges = pickUpCharges,
            scheduledPickup = scheduledPickup,
            paymentStatus = paymentStatus,
            paymentProofStoreId = paymentProofStoreId,
            paymentVerifiedBy = paymentVerifiedBy,
            discount = discount,
            customerWhatsApp = customerWhatsApp,
            customerLineId = customerLineId,
            deliveryLatitude = deliveryLatitude,
            deliveryLongitude = deliveryLongitude,
            statusHistory = statusHistory,
            rejectReasonCode = rejectReason,
            changes = khaiChanges,
            refund = khaiRefund,
            goodwill = khaiGoodwill,
            acceptBy = acceptBy,
            creditApplied = creditApplied,
            counterReceiptNo = counterReceiptNo,
            khaiSelfDelivery = selfDelivery,
            payRiderSen = payRiderSen,
            shopPaysRiderSen = shopPaysRiderSen,
            waitingFor = waitingFor,
        )
    }

    // Entries whose From or To is absent or not a known status are skipped;
    // unknown skipped statuses are dropped.
    private fun JsonNode.statusHistory(field: String): List<OrderStatusChange> =
        field(field)?.takeIf { it.isArray }?.mapNotNull { e ->
            val from = e.str("From")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
            // To is read only after From has decoded. An entry lacking either one is skipped.
            val to = e.str("To")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
            // Skipped entries are read with asText, so non-text values such as numbers fail
            // valueOf and are dropped. An absent or non-array Skipped gives an empty list.
            OrderStatusChange(
                from = from,
                to = to,
                skipped = e.field("Skipped")?.takeIf { it.isArray }?.mapNotNull { s -> s.asText()?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } } ?: emptyList(),
                at = e.odt("At"),
                by = e.str("By"),
                isUndo = e.bool("IsUndo"),
            )
        } ?: emptyList()

    /**
     * Lines come out in wire order. A missing or non-array field gives an empty list.
     */
    private fun JsonNode.orderLines(field: String): List<OrderLine> =
        field(field)?.takeIf { it.isArray }?.map {
            // A missing Quantity counts as one unit, not zero, so the line still contributes to
            // the fallback total.
            val qty = it.dec("Quantity") ?: BigDecimal.ONE
            val price = it.dec("UnitPrice") ?: BigDecimal.ZERO
            val tax = it.dec("Tax") ?: BigDecimal.ZERO
            val disc = it.dec("Discount") ?: BigDecimal.ZERO
            // Only a JSON boolean is honoured. A string such as "true" or a number leaves the flag
            // false, and that changes how afterTax treats the price.
            val incl = it.field("PriceIncludesTax")?.takeIf { n -> n.isBoolean }?.booleanValue() ?: false
            // Modifiers are decoded with the line quantity. A missing ProductName falls back to
            // Description, then to "". If the wire has no SubTotalAfterTax, the total is derived
            // from qty, price, tax, incl and disc.
            OrderLine(
                productId = it.uuid("ProductId") ?: EMPTY_UUID,
                productName = it.str("ProductName") ?: it.str("Description") ?: "",
                quantity = qty, unitPriceSen = price,
                notes = it.str("Notes"),
                // Falls back to OrderLine.afterTax when the wire carries no SubTotalAfterTax.
                lineTotalAfterTaxSen = it.dec("SubTotalAfterTax")
                    ?: OrderLine.afterTax(qty, price, tax, incl, disc),
                taxSen = tax, priceIncludesTax = incl, discountSen = disc,
                // Prefer the line `LineId`; fall back to `LineItemId`.
                lineItemId = it.uuid("LineId") ?: it.uuid("LineItemId"),
                modifiers = it.lineOptions(qty),
                // Trimmed; blank ⇒ null.
                spokenName = it.str("SpokenName")?.trim()?.ifEmpty { null },
            )
        } ?: emptyList()

}
