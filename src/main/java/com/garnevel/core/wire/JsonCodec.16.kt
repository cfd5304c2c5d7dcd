package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.JobStatus
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.ServicePromotionSnapshot
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal

object JsonCodec {
    /**
     * Exposed as a static field so Java callers can use it directly. Every encode and decode here
     * shares this one mapper, so configuring it changes all of them.
     */
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    /** Decode a ticket JSON string into a [Ticket]. */
    fun decodeTicket(json: String): Ticket {
        // Malformed JSON makes readTree throw before any field is read.
        val n = mapper.readTree(json)
        // Only TicketId is required: a missing one throws IllegalStateException, and other absent
        // fields fall back to null, zero, EMPTY_UUID or the epoch defaults. Unknown names for
        // Status, Channel, Delivery, SyncStatus and LastSyncDirection throw from valueOf, while an
        // unknown JobStatus becomes null. DepositApplied takes precedence over
        // ServiceDepositApplied when both are present. A ServicePromotionSnapshots entry without
        // PromotionId is dropped.
        return Ticket(
            ticketId = n.uuid("TicketId") ?: error("Ticket.TicketId missing"),
            shoppingVoucherOperationId = n.uuid("ShoppingVoucherOperationId"),
            shoppingVoucherReceiptId = n.uuid("ShoppingVoucherReceiptId"),
            operationId = n.uuid("OperationId"),
            no = n.str("No").orEmpty(),
            callNo = n.str("CallNo"),
            tillId = n.uuid("TillId") ?: EMPTY_UUID,
            tillNo = n.str("TillNo").orEmpty(),
            cashierId = n.uuid("CashierId") ?: EMPTY_UUID,
            cashier = n.str("Cashier"),
            status = n.str("Status")?.let { TicketStatus.valueOf(it) } ?: TicketStatus.New,
            reference = n.str("Reference"),
            tableSessionId = n.uuid("TableSessionId"),
            parentTicketId = n.uuid("ParentTicketId"),
            // Match the enum name case-insensitively, falling back to the numeric code.
            splitMethod = n.str("SplitMethod")?.let { s ->
                SplitMethod.entries.firstOrNull { it.name.equals(s, true) }
                    ?: s.toIntOrNull()?.let { cs -> SplitMethod.entries.firstOrNull { e -> e.cs == cs } }
            },
            guestNo = n.intOrNull("GuestNo"),
            guestCount = n.intOrNull("GuestCount"),
            customerName = n.str("CustomerName").orEmpty(),
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            customerTaxId = n.str("CustomerTaxId"),
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            channel = n.str("Channel")?.let { OrderChannel.valueOf(it) },
            deliveryOption = n.str("Delivery")?.let { DeliveryOptions.valueOf(it) },
            deliverySurcharge = n.dec("DeliverySurcharge"),
            deliverySurchargeName = n.str("DeliverySurchargeName"),
            tax = n.dec("Tax"),
            discount = n.dec("Discount"),
            manualDiscount = n.dec("ManualDiscountAmount") ?: BigDecimal.ZERO,
            manualDiscountReason = n.str("ManualDiscountReason").orEmpty(),
            manualDiscountApprovedBy = n.str("ManualDiscountApprovedBy").orEmpty(),
            couponId = n.uuid("CouponId") ?: EMPTY_UUID,
            loyaltyPointsEarned = n.dec("LoyaltyPointsEarned") ?: BigDecimal.ZERO,
            voucherId = n.uuid("VoucherId") ?: EMPTY_UUID,
            voucherCode = n.str("VoucherCode") ?: "",
            voucherDiscountAmount = n.dec("VoucherDiscountAmount") ?: BigDecimal.ZERO,
            promotionDiscounts = n.promotionDiscounts("PromotionDiscounts"),
            referrerId = n.uuid("ReferrerId"),
            referrerName = n.str("ReferrerName"),
            loyaltyPointsRedeemed = n.dec("LoyaltyPointsRedeemed") ?: BigDecimal.ZERO,
            loyaltyRedemptionAmount = n.dec("LoyaltyRedemptionAmount") ?: BigDecimal.ZERO,
            membershipTierAtSale = n.str("MembershipTierAtSale") ?: "",
            serviceAppointmentId = n.uuid("ServiceAppointmentId"),
            tipAmount = n.dec("TipAmount") ?: BigDecimal.ZERO,
            tipEmployeeId = n.uuid("TipEmployeeId"),
            serviceDepositApplied = n.dec("DepositApplied")
                ?: n.dec("ServiceDepositApplied") ?: BigDecimal.ZERO,
            serviceCouponCode = n.str("ServiceCouponCode"),
            serviceCouponDiscount = n.dec("ServiceCouponDiscount") ?: BigDecimal.ZERO,
            // Each entry holds a rule serialized as a JSON string; entries that fail to decode are skipped.
            serviceCommissionRules = n.get("ServiceCommissionRules")?.mapNotNull { rn ->
                runCatching { decodeCommissionRule(rn.asText()) }.getOrNull()
            } ?: emptyList(),
            servicePromotionSnapshots = n.get("ServicePromotionSnapshots")?.mapNotNull { pn ->
                ServicePromotionSnapshot(
                    promotionId = pn.uuid("PromotionId") ?: return@mapNotNull null,
                    promotionName = pn.str("PromotionName").orEmpty(),
                    ruleType = pn.str("RuleType"),
                    ruleName = pn.str("RuleName").orEmpty(),
                    discount = pn.dec("Discount") ?: BigDecimal.ZERO,
                )
            } ?: emptyList(),
            items = n.lineItems("Items"),
            payments = n.payments("Payments"),
            additionalCharges = n.additionalCharges("AdditionalCharges"),
            authorizingPharmacistId = n.uuid("AuthorizingPharmacistId"),
            authorizingPharmacistName = n.str("AuthorizingPharmacistName"),
            authorizingPharmacistLicenseNo = n.str("AuthorizingPharmacistLicenseNo"),
            vehicleId = n.uuid("VehicleId"),
            vehiclePlateNo = n.str("VehiclePlateNo"),
            odometerAtService = n.intOrNull("OdometerAtService"),
            jobStatus = n.str("JobStatus")?.let { runCatching { JobStatus.valueOf(it) }.getOrNull() },
            droppedOffAt = n.odt("DroppedOffAt"),
            promisedAt = n.odt("PromisedAt"),
            pickedUpAt = n.odt("PickedUpAt"),
            itemsSubtotal = n.dec("ItemsSubtotal") ?: BigDecimal.ZERO,
            itemsTax = n.dec("ItemsTax") ?: BigDecimal.ZERO,
            totalAdditionalCharges = n.dec("TotalAdditionalCharges") ?: BigDecimal.ZERO,
            total = n.dec("Total") ?: BigDecimal.ZERO,
            totalAfterTax = n.dec("TotalAfterTax") ?: BigDecimal.ZERO,
            roundingAdjustment = n.dec("RoundingAdjustment") ?: BigDecimal.ZERO,
            totalExcludingTax = n.dec("TotalExcludingTax") ?: BigDecimal.ZERO,
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /** Read only the `CallNo` field; a missing or JSON-null value gives null. */
    fun callNoOf(json: String): String? =
        mapper.readTree(json).get("CallNo")?.takeUnless { it.isNull }?.asText()

    /**
     * Produces the same PascalCase key style that decodeTicket reads. Keys appear in the output in
     * the order they are put here, because Jackson's ObjectNode keeps insertion order.
     */
    fun encodeReturnedReceipt(r: ReturnedReceipt): String {
        val node = mapper.createObjectNode()
        // These identifiers are written unconditionally as their toString form, unlike
        // SupervisorId and ExchangeTicketId, which go through putGuid.
        node.put("ReturnedReceiptId", r.returnedReceiptId.toString())
        node.put("ReceiptId", r.receiptId.toString())
        putStr(node, "ReceiptNo", r.receiptNo)
        node.put("TicketId", r.ticketId.toString())
        putStr(node, "TicketNo", r.ticketNo)
        putStr(node, "No", r.no)
        putDate(node, "Date", r.date)
        putOdt(node, "Timestamp", r.timestamp)
        // Returned lines and refund payments are written as nested arrays under their own keys,
        // not merged into the receipt's top-level fields.
        node.putReturnedLineItems("ReturnedItems", r.returnedItems)
        node.putPayments("RefundPayments", r.refundPayments)
        putDec(node, "RoundingAdjustment", r.roundingAdjustment)
        putStr(node, "OriginalTillNo", r.originalTillNo)
        node.put("OriginalTillId", r.originalTillId.toString())
        node.put("ReturnedTillId", r.returnedTillId.toString())
        node.put("CustomerId", r.customerId.toString())
        putStr(node, "ReturnedTillNo", r.returnedTillNo)
        putStr(node, "OriginalCashier", r.originalCashier)
        putStr(node, "ReturnedCashier", r.returnedCashier)
        node.put("OriginalCashierId", r.originalCashierId.toString())
        node.put("ReturnedCashierId", r.returnedCashierId.toString())
        putStr(node, "Reason", r.reason)
        putStr(node, "Comment", r.comment)
        putGuid(node, "SupervisorId", r.supervisorId)
        putStr(node, "SupervisorName", r.supervisorName)
        putGuid(node, "ExchangeTicketId", r.exchangeTicketId)
        // The sync fields are grouped in one helper so every encoded record writes them the same
        // way.
        putSync(node, r.syncStatus, r.lastSyncDirection, r.drainedTimestamp, r.lastSyncError)
        return mapper.writeValueAsString(node)
    }
}
