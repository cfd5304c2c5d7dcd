package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal

/**
 * Maps receipts to and from JSON objects with PascalCase keys. Decoding tolerates missing keys by
 * filling defaults.
 */
object JsonCodec {
    /**
     * Exposed as a static field so Java callers can use JsonCodec.mapper directly.
     */
    @JvmField
    val mapper: ObjectMapper = defaultMapper()

    // ===== Receipt =====

    fun encodeReceipt(r: Receipt): String {
        // ObjectNode keeps insertion order, so the order of the put calls below fixes the key
        // order of the output.
        val o = mapper.createObjectNode()
        o.put("ReceiptId", r.receiptId.toString())
        o.putGuid("ParentTicketId", r.parentTicketId)
        // decodeReceipt matches this by name ignoring case, or by numeric cs. An unmatched value
        // becomes null rather than an error.
        o.putEnumName("SplitMethod", r.splitMethod)
        o.putInt("GuestNo", r.guestNo)
        o.putInt("GuestCount", r.guestCount)
        o.putGuid("TableSessionId", r.tableSessionId)
        o.putGuid("ReferrerId", r.referrerId)
        o.putStr("ReferrerName", r.referrerName)
        o.putGuid("VoucherId", r.voucherId)
        o.put("VoucherCode", r.voucherCode)
        o.putDec("VoucherDiscountAmount", r.voucherDiscountAmount)
        o.putPromotionDiscounts("PromotionDiscounts", r.promotionDiscounts)
        o.put("No", r.no)
        o.put("CashierId", r.cashierId.toString())
        o.putStr("Cashier", r.cashier)
        o.put("TicketId", r.ticketId.toString())
        o.put("TicketNo", r.ticketNo)
        // Omitted entirely when null, and decodeReceipt then reads it back as null.
        r.operationId?.let { o.put("OperationId", it.toString()) }
        o.put("TillId", r.tillId.toString())
        o.put("TillNo", r.tillNo)
        o.put("StoreId", r.storeId.toString())
        o.put("DeviceId", r.deviceId.toString())
        o.put("CustomerName", r.customerName)
        o.put("CustomerId", r.customerId.toString())
        o.putStr("CustomerTaxId", r.customerTaxId)
        o.put("MembershipTierAtSale", r.membershipTierAtSale)
        o.putDec("LoyaltyPointsEarned", r.loyaltyPointsEarned)
        o.putDec("LoyaltyPointsRedeemed", r.loyaltyPointsRedeemed)
        o.putDec("LoyaltyPointsBalanceAtSale", r.loyaltyPointsBalanceAtSale)
        // Written as an explicit JSON null rather than omitted, so the key is always present.
        r.buildDurationSeconds?.let { o.put("BuildDurationSeconds", it) } ?: o.putNull("BuildDurationSeconds")
        o.putGuid("ServiceAppointmentId", r.serviceAppointmentId)
        o.putDec("TipAmount", r.tipAmount)
        o.putGuid("TipEmployeeId", r.tipEmployeeId)
        // The field is serviceDepositApplied but the key is DepositApplied. decodeReceipt falls
        // back to ServiceDepositApplied only when DepositApplied is absent.
        o.putDec("DepositApplied", r.serviceDepositApplied)
        // Written as the exact enum name because decodeReceipt parses it with valueOf, which is
        // case-sensitive and throws on unknown names.
        o.put("Status", r.status.name)
        o.putDate("Date", r.date)
        o.putOdt("Timestamp", r.timestamp)
        o.putGuid("AuthorizingPharmacistId", r.authorizingPharmacistId)
        o.putStr("AuthorizingPharmacistName", r.authorizingPharmacistName)
        o.putStr("AuthorizingPharmacistLicenseNo", r.authorizingPharmacistLicenseNo)
        o.putGuid("VehicleId", r.vehicleId)
        o.putStr("VehiclePlateNo", r.vehiclePlateNo)
        // Same explicit-null rule as BuildDurationSeconds.
        r.odometerAtService?.let { o.put("OdometerAtService", it) } ?: o.putNull("OdometerAtService")
        o.putOdt("DroppedOffAt", r.droppedOffAt)
        o.putOdt("PromisedAt", r.promisedAt)
        o.putOdt("PickedUpAt", r.pickedUpAt)
        o.putLineItems("Items", r.items)
        o.putPayments("Payments", r.payments)
        o.putAdditionalCharges("AdditionalCharges", r.additionalCharges)
        o.putDec("Discount", r.discount)
        o.put("ManualDiscountReason", r.manualDiscountReason)
        o.putStr("DiscountCode", r.discountCode)
        o.putOdt("VoidTimestamp", r.voidTimestamp)
        o.putDec("TotalAfterTax", r.totalAfterTax)
        o.putDec("RoundingAdjustment", r.roundingAdjustment)
        o.putDec("Tax", r.tax)
        putSync(o, r.syncStatus, r.lastSyncDirection, r.drainedTimestamp, r.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    fun decodeReceipt(json: String): Receipt {
        // readTree throws on malformed JSON. ReceiptId is the only mandatory key, and error()
        // throws IllegalStateException when it is missing.
        val n = mapper.readTree(json)
        // Missing keys fall back to defaults: ids to EMPTY_UUID, text to "", amounts to zero,
        // status to New, sync status to Synced, and dates to the JSON epoch constants. Status,
        // SyncStatus and LastSyncDirection must match enum names exactly, or valueOf throws.
        return Receipt(
            receiptId = n.uuid("ReceiptId") ?: error("Receipt.ReceiptId missing"),
            operationId = n.uuid("OperationId"),
            parentTicketId = n.uuid("ParentTicketId"),
            // Accepts either the enum name (any case) or its numeric code
            splitMethod = n.str("SplitMethod")?.let { name ->
                SplitMethod.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?: name.toIntOrNull()?.let { cs -> SplitMethod.entries.firstOrNull { it.cs == cs } }
            },
            guestNo = n.intOrNull("GuestNo"),
            guestCount = n.intOrNull("GuestCount"),
            tableSessionId = n.uuid("TableSessionId"),
            referrerId = n.uuid("ReferrerId"),
            referrerName = n.str("ReferrerName"),
            voucherId = n.uuid("VoucherId") ?: EMPTY_UUID,
            voucherCode = n.str("VoucherCode") ?: "",
            voucherDiscountAmount = n.dec("VoucherDiscountAmount") ?: BigDecimal.ZERO,
            promotionDiscounts = n.promotionDiscounts("PromotionDiscounts"),
            no = n.str("No") ?: "",
            cashierId = n.uuid("CashierId") ?: EMPTY_UUID,
            cashier = n.str("Cashier"),
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = n.str("TicketNo") ?: "",
            tillId = n.uuid("TillId") ?: EMPTY_UUID,
            tillNo = n.str("TillNo") ?: "",
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            deviceId = n.uuid("DeviceId") ?: EMPTY_UUID,
            customerName = n.str("CustomerName") ?: "",
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            customerTaxId = n.str("CustomerTaxId"),
            membershipTierAtSale = n.str("MembershipTierAtSale") ?: "",
            loyaltyPointsEarned = n.dec("LoyaltyPointsEarned") ?: BigDecimal.ZERO,
            loyaltyPointsRedeemed = n.dec("LoyaltyPointsRedeemed") ?: BigDecimal.ZERO,
            loyaltyPointsBalanceAtSale = n.dec("LoyaltyPointsBalanceAtSale"),
            buildDurationSeconds = n.intOrNull("BuildDurationSeconds"),
            serviceAppointmentId = n.uuid("ServiceAppointmentId"),
            tipAmount = n.dec("TipAmount") ?: BigDecimal.ZERO,
            tipEmployeeId = n.uuid("TipEmployeeId"),
            serviceDepositApplied = n.dec("DepositApplied") ?: n.dec("ServiceDepositApplied") ?: BigDecimal.ZERO,
            status = n.str("Status")?.let { ReceiptStatus.valueOf(it) } ?: ReceiptStatus.New,
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            authorizingPharmacistId = n.uuid("AuthorizingPharmacistId"),
            authorizingPharmacistName = n.str("AuthorizingPharmacistName"),
            authorizingPharmacistLicenseNo = n.str("AuthorizingPharmacistLicenseNo"),
            vehicleId = n.uuid("VehicleId"),
            vehiclePlateNo = n.str("VehiclePlateNo"),
            odometerAtService = n.intOrNull("OdometerAtService"),
            droppedOffAt = n.odt("DroppedOffAt"),
            promisedAt = n.odt("PromisedAt"),
            pickedUpAt = n.odt("PickedUpAt"),
            items = n.lineItems("Items"),
            payments = n.payments("Payments"),
            discount = n.dec("Discount"),
            manualDiscountReason = n.str("ManualDiscountReason"),
            discountCode = n.str("DiscountCode"),
            voidTimestamp = n.odt("VoidTimestamp"),
            additionalCharges = n.additionalCharges("AdditionalCharges"),
            totalAfterTax = n.dec("TotalAfterTax") ?: BigDecimal.ZERO,
            roundingAdjustment = n.dec("RoundingAdjustment") ?: BigDecimal.ZERO,
            tax = n.dec("Tax"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

}
