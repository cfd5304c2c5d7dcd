package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.garnevel.core.model.*

object JsonCodec {

    // @JvmField exposes mapper to Java as a plain static field with no getter.
    @JvmField
    val mapper: ObjectMapper = jacksonObjectMapper()

    /* --- Ticket encoder --- */

    fun encodeTicket(t: Ticket): String {
        // The tree is built by hand, so the JSON key names and their order are set here and do not
        // follow the Ticket property names.
        val o = mapper.createObjectNode()
        o.put("TicketId", t.ticketId.toString())
        putGuid(o, "ShoppingVoucherOperationId", t.shoppingVoucherOperationId)
        putGuid(o, "ShoppingVoucherReceiptId", t.shoppingVoucherReceiptId)
        // OperationId is written only when non-null; when null the key is left out entirely.
        t.operationId?.let { o.put("OperationId", it.toString()) }
        o.put("No", t.no)
        putStr(o, "CallNo", t.callNo)
        o.put("TillId", t.tillId.toString())
        o.put("TillNo", t.tillNo)
        o.put("CashierId", t.cashierId.toString())
        putStr(o, "Cashier", t.cashier)
        o.put("Status", t.status.name)
        putStr(o, "Reference", t.reference)
        putGuid(o, "TableSessionId", t.tableSessionId)
        putGuid(o, "ParentTicketId", t.parentTicketId)
        o.putEnumName("SplitMethod", t.splitMethod)
        putInt(o, "GuestNo", t.guestNo)
        putInt(o, "GuestCount", t.guestCount)
        // ObjectNode.put with a null String writes an explicit JSON null, so the key is still
        // present.
        o.put("CustomerName", t.customerName)
        o.put("CustomerId", t.customerId.toString())
        putStr(o, "CustomerTaxId", t.customerTaxId)
        putDate(o, "Date", t.date)
        putOdt(o, "Timestamp", t.timestamp)
        o.putEnumName("Channel", t.channel)
        o.putEnumName("Delivery", t.delivery)
        // DeliverySurcharge and DeliverySurchargeName are each left out entirely when null.
        t.deliverySurcharge?.let { putDec(o, "DeliverySurcharge", it) }
        t.deliverySurchargeName?.let { putStr(o, "DeliverySurchargeName", it) }
        putDec(o, "Tax", t.tax)
        putDec(o, "Discount", t.discount)
        putDec(o, "ManualDiscountAmount", t.manualDiscountAmount)
        o.put("ManualDiscountReason", t.manualDiscountReason)
        o.put("ManualDiscountApprovedBy", t.manualDiscountApprovedBy)
        o.put("CouponId", t.couponId.toString())
        putDec(o, "LoyaltyPointsEarned", t.loyaltyPointsEarned)
        putDec(o, "LoyaltyPointsRedeemed", t.loyaltyPointsRedeemed)
        putDec(o, "LoyaltyRedemptionAmount", t.loyaltyRedemptionAmount)
        o.put("MembershipTierAtSale", t.membershipTierAtSale)
        putGuid(o, "VoucherId", t.voucherId)
        o.put("VoucherCode", t.voucherCode)
        putDec(o, "VoucherDiscountAmount", t.voucherDiscountAmount)
        o.putPromotionDiscounts("PromotionDiscounts", t.promotionDiscounts)
        putGuid(o, "ReferrerId", t.referrerId)
        putStr(o, "ReferrerName", t.referrerName)
        putGuid(o, "ServiceAppointmentId", t.serviceAppointmentId)
        putDec(o, "TipAmount", t.tipAmount)
        putGuid(o, "TipEmployeeId", t.tipEmployeeId)
        // The key is "DepositApplied", not the property name serviceDepositApplied; readers match
        // on this key, so renaming the property must not change it.
        putDec(o, "DepositApplied", t.serviceDepositApplied)
        putStr(o, "ServiceCouponCode", t.serviceCouponCode)
        putDec(o, "ServiceCouponDiscount", t.serviceCouponDiscount)
        // The array key is always written; an empty list gives [] rather than a missing key.
        val rules = o.putArray("ServiceCommissionRules")
        t.serviceCommissionRules.forEach { rules.add(encodeCommissionRule(it)) }
        val sps = o.putArray("ServicePromotionSnapshots")
        // Each snapshot becomes one object, kept in list order.
        t.servicePromotionSnapshots.forEach {
            sps.addObject().apply {
                put("PromotionId", it.promotionId.toString()); put("PromotionName", it.promotionName)
                putStr(this, "RuleType", it.ruleType); put("RuleName", it.ruleName); putDec(this, "Discount", it.discount)
            }
        }
        o.putLineItems("Items", t.items)
        o.putPayments("Payments", t.payments)
        o.putAdditionalCharges("AdditionalCharges", t.additionalCharges)
        putGuid(o, "AuthorizingPharmacistId", t.authorizingPharmacistId)
        putStr(o, "AuthorizingPharmacistName", t.authorizingPharmacistName)
        putStr(o, "AuthorizingPharmacistLicenseNo", t.authorizingPharmacistLicenseNo)
        putGuid(o, "VehicleId", t.vehicleId)
        putStr(o, "VehiclePlateNo", t.vehiclePlateNo)
        putInt(o, "OdometerAtService", t.odometerAtService)
        o.putEnumName("JobStatus", t.jobStatus)
        putOdt(o, "DroppedOffAt", t.droppedOffAt)
        putOdt(o, "PromisedAt", t.promisedAt)
        putOdt(o, "PickedUpAt", t.pickedUpAt)
        putDec(o, "ItemsSubtotal", t.itemsSubtotal)
        putDec(o, "ItemsTax", t.itemsTax)
        putDec(o, "TotalAdditionalCharges", t.totalAdditionalCharges)
        putDec(o, "Total", t.total)
        putDec(o, "TotalAfterTax", t.totalAfterTax)
        putDec(o, "RoundingAdjustment", t.roundingAdjustment)
        putDec(o, "TotalExcludingTax", t.totalExcludingTax)
        putSync(o, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        // ObjectNode keeps insertion order, so the output keys appear in the order of the puts
        // above.
        return mapper.writeValueAsString(o)
    }

}
