/*
 * Encodes the sale-graph model objects into MessagePack through one extension function per type on
 * MessagePacker. Each function builds a fresh EntityMapWriter, records that entity's keyed fields
 * inside apply, then hands the packer to writeTo; the writer is created without the packer, so
 * nothing reaches the stream before writeTo. Parents reach their children by passing the child
 * function as a reference to objArray or obj: a Ticket reaches its promotion discounts, a LineItem
 * its add-ons and jewellery detail, a ReturnedReceipt its returned items and refund payments.
 * Several child codecs are shared, so one edit changes every parent that uses them.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.AdditionalCharge
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.Customer
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.GoldBuyBackItem
import com.garnevel.core.model.JewelleryLineDetail
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.model.MakingChargeApproval
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TradeInTender
import com.garnevel.core.model.UpsellEvent

import org.msgpack.core.MessagePacker

// MessagePack codecs for sale-graph entities (tickets, receipts, payments, line items, kitchen orders
// and their nested children), each written through an EntityMapWriter.

const val DRAINED_TIMESTAMP = "DrainedTimestamp"
/**
 * These key constants, together with DRAINED_TIMESTAMP above, are the four sync-tracking keys that
 * each sync-tracked entity writes first (SyncStatus, LastSyncDirection, DrainedTimestamp,
 * LastSyncError). Keeping them as shared constants means a rename updates Customer, Ticket,
 * Receipt, Payment, LineItem and the others in one place.
 */
const val LAST_SYNC_DIRECTION = "LastSyncDirection"
const val LAST_SYNC_ERROR = "LastSyncError"
const val SYNC_STATUS = "SyncStatus"

/**
 * Writes one add-on as a keyed entry set. Three parents share it: KitchenOrderItem uses it under
 * "Modifiers", and LineItem and ReturnedLineItem use it under "AddOnItems". A field added here
 * therefore shows up in all three payloads.
 */
internal fun MessagePacker.packAddOnItem(a: AddOnItem) {
    EntityMapWriter().apply {
        guid("AddOnId", a.addOnId)
        decimal("Quantity", a.quantity)
        decimal("UnitPrice", a.unitPrice)
        decimal("Discount", a.discount)
        str("TaxCode", a.taxCode)
        decimal("TaxRate", a.taxRate)
        str("Description", a.description)
        guid("TaxId", a.taxId)
        decimal("Tax", a.tax)
    }.writeTo(this)
}

/**
 * Writes one promotion discount line with its promotion id, name and amount; Ticket and Receipt
 * both use it for their "PromotionDiscounts" arrays.
 */
internal fun MessagePacker.packPromotionDiscount(d: PromotionDiscountLine) {
    EntityMapWriter().apply {
        guid("PromotionId", d.promotionId)
        str("Name", d.name)
        decimal("Amount", d.amount)
    }.writeTo(this)
}

/**
 * Writes one additional charge (definition id, code, description, amount, tax), shared by the
 * "AdditionalCharges" arrays of Ticket and Receipt.
 */
internal fun MessagePacker.packAdditionalCharge(c: AdditionalCharge) {
    EntityMapWriter().apply {
        guid("AdditionalChargeDefinitionId", c.additionalChargeDefinitionId)
        str("Code", c.code)
        str("ItemDescription", c.itemDescription)
        decimal("Amount", c.amount)
        decimal("Tax", c.tax)
    }.writeTo(this)
}

/**
 * Writes one kitchen order item and is only reached through KitchenOrder's "Items" array here. Its
 * modifiers reuse the add-on codec, so each item nests a second level of keyed entries.
 */
internal fun MessagePacker.packKitchenOrderItem(i: KitchenOrderItem) {
    EntityMapWriter().apply {
        guid("LineItemId", i.lineItemId)
        guid("ProductId", i.productId)
        str("ProductName", i.productName)
        decimal("Quantity", i.quantity)
        str("Notes", i.notes)
        bool("IsCompleted", i.isCompleted)
        // The function reference receives each modifier together with the packer that objArray
        // supplies, so the add-on's writer is separate from this item's writer.
        objArray("Modifiers", i.modifiers, MessagePacker::packAddOnItem)
    }.writeTo(this)
}

/**
 * Writes a kitchen order header followed by its items. Enum fields go through enumCs using each
 * enum's cs value, and nullable timestamps such as AcceptedAt and CompletedAt are passed straight
 * to dateTimeOffset, so the writer decides how a missing value appears.
 */
internal fun MessagePacker.packKitchenOrder(k: KitchenOrder) {
    EntityMapWriter().apply {
        guid("KitchenOrderId", k.kitchenOrderId)
        guid("KitchenId", k.kitchenId)
        guid("TicketId", k.ticketId)
        str("TicketNo", k.ticketNo)
        str("CallNo", k.callNo)
        str("TableNo", k.tableNo)
        str("WaiterName", k.waiterName)
        str("CustomerName", k.customerName)
        // Kind, ServiceMode, Status and Priority are read without a null check, so these four enum
        // properties must be non-null for this call to compile as written.
        enumCs("Kind", k.kind.cs)
        enumCs("ServiceMode", k.serviceMode.cs)
        guid("RelatedKitchenOrderId", k.relatedKitchenOrderId)
        enumCs("Status", k.status.cs)
        int("Course", k.course)
        enumCs("Priority", k.priority.cs)
        dateTimeOffset("SentAt", k.sentAt)
        dateTimeOffset("AcceptedAt", k.acceptedAt)
        dateTimeOffset("CompletedAt", k.completedAt)
        str("Notes", k.notes)
        objArray("Items", k.items, MessagePacker::packKitchenOrderItem)
    }.writeTo(this)
}

/**
 * Writes a customer record. It opens with the four shared sync-tracking keys, like every other
 * sync-tracked entity in this file, and follows with identity, tier and loyalty balance fields.
 */
internal fun MessagePacker.packCustomer(c: Customer) {
    EntityMapWriter().apply {
        // The sync-tracking keys are written before the entity's own id in every sync-tracked
        // codec here. Keep that position if the writer's entry order matters to the receiver.
        enumCs(SYNC_STATUS, c.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, c.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, c.drainedTimestamp)
        str(LAST_SYNC_ERROR, c.lastSyncError)
        guid("CustomerId", c.customerId)
        str("Name", c.name)
        str("Telephone", c.telephone)
        str("Category", c.category)
        str("Tier", c.tier)
        str("MembershipTier", c.membershipTier)
        guid("MembershipTierId", c.membershipTierId)
        decimal("LoyaltyPointsBalance", c.loyaltyPointsBalance)
    }.writeTo(this)
}

/**
 * Writes one loyalty points movement. PointsIn, PointsOut and BalanceAfter are sent as given;
 * nothing here checks that BalanceAfter equals a previous balance plus PointsIn minus PointsOut.
 */
internal fun MessagePacker.packLoyaltyProgramPoint(p: LoyaltyProgramPoint) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, p.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, p.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, p.drainedTimestamp)
        str(LAST_SYNC_ERROR, p.lastSyncError)
        guid("LoyaltyProgramPointId", p.loyaltyProgramPointId)
        guid("LoyaltyProgramId", p.loyaltyProgramId)
        guid("CustomerId", p.customerId)
        str("ProgramCode", p.programCode)
        str("TicketNo", p.ticketNo)
        guid("TicketId", p.ticketId)
        decimal("PointsIn", p.pointsIn)
        decimal("PointsOut", p.pointsOut)
        decimal("BalanceAfter", p.balanceAfter)
        str("ReferenceNo", p.referenceNo)
        str("Remarks", p.remarks)
        dateOnly("Date", p.date)
        dateTimeOffset("Timestamp", p.timestamp)
    }.writeTo(this)
}

/**
 * Writes a coupon usage. It is not sync-tracked, so it has no sync-status keys, and it links back
 * to the ticket, receipt, till and cashier by id.
 */
internal fun MessagePacker.packCouponUsage(u: CouponUsage) {
    EntityMapWriter().apply {
        guid("CouponUsageId", u.couponUsageId)
        guid("CouponId", u.couponId)
        str("Code", u.code)
        dateOnly("Date", u.date)
        // Timestamp goes through requiredDateTimeOffset here. Payment and LineItem use plain
        // dateTimeOffset for the same key name, so the two helpers must not be swapped casually.
        requiredDateTimeOffset("Timestamp", u.timestamp)
        guid("CustomerId", u.customerId)
        guid("TillId", u.tillId)
        str("TicketNo", u.ticketNo)
        str("TillNo", u.tillNo)
        guid("TicketId", u.ticketId)
        guid("ReceiptId", u.receiptId)
        guid("CashierId", u.cashierId)
        decimal("Amount", u.amount)
        bool("IsDiscontinued", u.isDiscontinued)
    }.writeTo(this)
}

/**
 * Writes a promotion redemption against a ticket, with a required timestamp like CouponUsage and
 * no sync-tracking keys.
 */
internal fun MessagePacker.packPromotionRedemption(r: PromotionRedemption) {
    EntityMapWriter().apply {
        guid("PromotionRedemptionId", r.promotionRedemptionId)
        guid("PromotionId", r.promotionId)
        guid("CustomerId", r.customerId)
        dateOnly("Date", r.date)
        guid("TicketId", r.ticketId)
        str("TicketNo", r.ticketNo)
        decimal("DiscountAmount", r.discountAmount)
        requiredDateTimeOffset("Timestamp", r.timestamp)
    }.writeTo(this)
}

/**
 * Writes an upsell event. SourceType and Outcome are non-null enums passed by their cs value, and
 * Revenue goes out as a decimal. CashierId is written with str, not guid, so its wire type differs
 * from the CashierId keys in the other codecs.
 */
internal fun MessagePacker.packUpsellEvent(e: UpsellEvent) {
    EntityMapWriter().apply {
        guid("UpsellEventId", e.upsellEventId)
        guid("TicketId", e.ticketId)
        guid("StoreId", e.storeId)
        guid("TillId", e.tillId)
        str("CashierId", e.cashierId)
        guid("CustomerId", e.customerId)
        dateOnly("BusinessDate", e.businessDate)
        requiredDateTimeOffset("Timestamp", e.timestamp)
        guid("SuggestedProductId", e.suggestedProductId)
        str("SuggestedProductName", e.suggestedProductName)
        enumCs("SourceType", e.sourceType.cs)
        guid("SourceId", e.sourceId)
        enumCs("Outcome", e.outcome.cs)
        decimal("Revenue", e.revenue)
        str("Channel", e.channel)
    }.writeTo(this)
}

/**
 * Writes one payment status transition. FromStatus and ToStatus are free strings here, unlike
 * Payment's own Status key, which goes through enumCs. GatewayResponseJson is passed through as an
 * opaque string.
 */
internal fun MessagePacker.packPaymentAuditLog(a: PaymentAuditLog) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, a.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, a.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, a.drainedTimestamp)
        str(LAST_SYNC_ERROR, a.lastSyncError)
        guid("PaymentAuditLogId", a.paymentAuditLogId)
        guid("PaymentId", a.paymentId)
        str("FromStatus", a.fromStatus)
        str("ToStatus", a.toStatus)
        str("Source", a.source)
        str("ReferenceNo", a.referenceNo)
        guid("SupervisorId", a.supervisorId)
        str("SupervisorName", a.supervisorName)
        str("Reason", a.reason)
        str("GatewayResponseJson", a.gatewayResponseJson)
        dateTimeOffset("Timestamp", a.timestamp)
    }.writeTo(this)
}

/**
 * Writes a sale line item, the widest codec in the file. Most fields are passed straight to the
 * writer, but two are handled by hand: PriceIncludesTax is always written, with an explicit nil
 * for null, and BillDiscountShare is left out entirely when it is zero. Nested data comes from the
 * add-on codec for AddOnItems and the jewellery codec for "Jewellery".
 */
internal fun MessagePacker.packLineItem(li: LineItem) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, li.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, li.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, li.drainedTimestamp)
        str(LAST_SYNC_ERROR, li.lastSyncError)
        guid("LineItemId", li.lineItemId)
        guid("TicketId", li.ticketId)
        guid("ReceiptId", li.receiptId)
        guid("SalesTillId", li.salesTillId)
        guid("ProductId", li.productId)
        decimal("Quantity", li.quantity)
        decimal("UnitPrice", li.unitPrice)
        decimal("CostPrice", li.costPrice)
        str("Description", li.description)
        str("Code", li.code)
        str("ProductCategory", li.productCategory)
        decimal("Discount", li.discount)
        decimal("Tax", li.tax)
        decimal("TaxRate", li.taxRate)
        // The nullable enums in this function (TaxScheme, DrugCategory, WeightUom, GiftType and
        // the others) use a safe call, so a null enum reaches enumCs as null rather than throwing.
        enumCs("TaxScheme", li.taxScheme?.cs)
        str("TaxCategoryCode", li.taxCategoryCode)
        // Tri-state: nil when null, not omitted — see EntityMapWriter.raw.
        raw("PriceIncludesTax") {
            // Copying the property into a local gives a stable value the compiler can smart-cast
            // to Boolean, and reads it once. The lambda's it is the packer that raw hands over, so
            // this writes nil or a boolean directly in place of the value.
            val priceIncludesTax = li.priceIncludesTax
            if (priceIncludesTax == null) it.packNil() else it.packBoolean(priceIncludesTax)
        }
        // Default-omitted: a zero bill-discount share is absent on the wire.
        if (li.billDiscountShare.signum() != 0) decimal("BillDiscountShare", li.billDiscountShare)
        enumCs("Status", li.status.cs)
        // The AddOnItems array reuses packAddOnItem, the same codec that KitchenOrderItem uses for
        // its modifiers.
        objArray("AddOnItems", li.addOnItems, MessagePacker::packAddOnItem)
        strArray("VarianceCodes", li.varianceCodes)
        dateOnly("Date", li.date)
        dateTimeOffset("Timestamp", li.timestamp)
        int("GuestNo", li.guestNo)
        decimal("PortionMultiplier", li.portionMultiplier)
        str("PortionLabel", li.portionLabel)
        guid("InventoryLotId", li.inventoryLotId)
        str("BatchNo", li.batchNo)
        dateOnly("BatchExpiryDate", li.batchExpiryDate)
        str("SerialNo", li.serialNo)
        enumCs("DrugCategory", li.drugCategory?.cs)
        bool("IsMarketPrice", li.isMarketPrice)
        bool("IsTakeaway", li.isTakeaway)
        str("Notes", li.notes)
        enumCs("UomType", li.uomType.cs)
        enumCs("WeightUom", li.weightUom?.cs)
        decimal("TaxableAmount", li.taxableAmount)
        // Jewellery is passed to obj even when it is null, unlike Payment's TradeIn, which is
        // guarded with a safe call. How a null jewellery value appears is therefore up to obj.
        obj("Jewellery", li.jewellery, MessagePacker::packJewelleryLineDetail)
        guid("BundleLineItemId", li.bundleLineItemId)
        str("BundleSlotName", li.bundleSlotName)
        decimal("PriceAdjustment", li.priceAdjustment)
        bool("IsBundleParent", li.isBundleParent)
        enumCs("GiftType", li.giftType?.cs)
        enumCs("GiftCollectionStatus", li.giftCollectionStatus?.cs)
        guid("GiftSourcePromotionId", li.giftSourcePromotionId)
        guid("GiftSourceProductId", li.giftSourceProductId)
        str("GiftReason", li.giftReason)
        dateTimeOffset("GiftCollectedAt", li.giftCollectedAt)
        guid("GiftCollectedByEmployeeId", li.giftCollectedByEmployeeId)
        guid("ServiceProviderId", li.serviceProviderId)
        str("ServiceProviderName", li.serviceProviderName)
        guid("AssistantId", li.assistantId)
        str("AssistantName", li.assistantName)
        // The wire key is "PackageBalanceId" while the property is servicePackageBalanceId, so
        // renaming the property does not change the key, and a key rename must be coordinated with
        // the receiver.
        guid("PackageBalanceId", li.servicePackageBalanceId)
        enumCs("AccountingClass", li.accountingClass?.cs)
        enumCs("PassThroughKind", li.passThroughKind?.cs)
    }.writeTo(this)
}

/**
 * Writes a payment. After the sync keys and amounts, it maps the gateway status string to an index
 * and replaces null gateway and voucher strings with empty strings, so those keys always carry a
 * string. The optional trade-in tender is nested only when present. ReturnedReceipt reuses this
 * codec for refund payments.
 */
internal fun MessagePacker.packPayment(p: Payment) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, p.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, p.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, p.drainedTimestamp)
        str(LAST_SYNC_ERROR, p.lastSyncError)
        guid("PaymentId", p.paymentId)
        guid("PaymentTypeId", p.paymentTypeId)
        guid("TicketId", p.ticketId)
        guid("ReceiptId", p.receiptId)
        guid("SalesTillId", p.salesTillId)
        str("Name", p.name)
        str("Code", p.code)
        dateOnly("Date", p.date)
        dateTimeOffset("Timestamp", p.timestamp)
        decimal("Amount", p.amount)
        decimal("Tendered", p.tendered)
        enumCs("Status", p.status.cs)
        decimal("TipAmount", p.tipAmount)
        enumCs("PaymentChannel", p.paymentChannel.cs)
        // An unknown gateway status goes out as 0; null gateway and voucher strings as empty strings.
        val gatewayStatusIndex = listOf("Pending", "Authorized", "Captured", "Failed", "Cancelled", "Refunded")
            .indexOf(p.gatewayStatus).takeIf { it >= 0 } ?: 0
        // The index is the position in the list above. For example, "Captured" gives 2 and
        // "Refunded" gives 5, while "captured" (the match is case-sensitive) or a null status
        // gives -1, which falls back to 0. On the wire, 0 therefore covers both "Pending" and
        // anything unrecognised.
        enumCs("GatewayStatus", gatewayStatusIndex)
        str("GatewayProvider", p.gatewayProvider ?: "")
        str("GatewayTransactionId", p.gatewayTransactionId ?: "")
        guid("ShoppingVoucherId", p.shoppingVoucherId)
        guid("ShoppingVoucherCheckoutId", p.shoppingVoucherCheckoutId)
        str("ShoppingVoucherCode", p.shoppingVoucherCode ?: "")
        decimal("ShoppingVoucherFaceValue", p.shoppingVoucherFaceValue)
        decimal("ShoppingVoucherUnusedValue", p.shoppingVoucherUnusedValue)
        decimal("ShoppingVoucherCashChange", p.shoppingVoucherCashChange)
        // Nullable nested leaf: omitted when absent.
        p.tradeIn?.let { obj("TradeIn", it, MessagePacker::packTradeInTender) }
    }.writeTo(this)
}

/**
 * Writes the trade-in allocation applied to a tender. Both Payment and GoldBuyBack nest it under
 * "TradeIn", and only when their tradeIn is non-null. Value, Applied, Payout, Retained and the
 * cash and bank payout split are sent as given, with no totals checked here.
 */
internal fun MessagePacker.packTradeInTender(t: TradeInTender) {
    EntityMapWriter().apply {
        guid("AllocationId", t.allocationId)
        guid("GoldBuyBackId", t.goldBuyBackId)
        decimal("Value", t.value)
        decimal("Applied", t.applied)
        decimal("Payout", t.payout)
        str("PayoutMethod", t.payoutMethod)
        str("PayoutReference", t.payoutReference)
        decimal("Retained", t.retained)
        decimal("PayoutCashAmount", t.payoutCashAmount)
        decimal("PayoutBankAmount", t.payoutBankAmount)
    }.writeTo(this)
}

/**
 * Writes a making-charge approval with original and approved mode, rate and total.
 * JewelleryLineDetail uses it twice: under "MakingChargeApproval" and under
 * "RateOverrideApproval". A change here alters both nested objects.
 */
internal fun MessagePacker.packMakingChargeApproval(a: MakingChargeApproval) {
    EntityMapWriter().apply {
        guid("ApprovalId", a.approvalId)
        guid("ApproverUserId", a.approverUserId)
        str("ApproverName", a.approverName)
        str("ApproverRole", a.approverRole)
        str("ReasonCode", a.reasonCode)
        str("ReasonText", a.reasonText)
        int("PolicyVersion", a.policyVersion)
        decimal("MinimumPerGram", a.minimumPerGram)
        str("OriginalMode", a.originalMode)
        decimal("OriginalRatePerGram", a.originalRatePerGram)
        decimal("OriginalTotal", a.originalTotal)
        str("ApprovedMode", a.approvedMode)
        decimal("ApprovedRatePerGram", a.approvedRatePerGram)
        decimal("ApprovedTotal", a.approvedTotal)
        dateTimeOffset("ApprovedAt", a.approvedAt)
        guid("TerminalId", a.terminalId)
    }.writeTo(this)
}

/**
 * Writes a ticket. It covers the four sync keys, ids, cashier and customer, channel and delivery,
 * split and guest data, discounts, loyalty, vouchers and promotion discounts. It also carries
 * tips, deposits, additional charges, pharmacy, vehicle-service fields and the final totals.
 * OperationId, DeliverySurcharge and DeliverySurchargeName are left out when null, while the other
 * nullable fields are passed to the writer as they are.
 */
internal fun MessagePacker.packTicket(t: Ticket) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, t.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, t.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, t.drainedTimestamp)
        str(LAST_SYNC_ERROR, t.lastSyncError)
        guid("TicketId", t.ticketId)
        // Both shopping-voucher ids use requiredGuid, in contrast to the plain guid calls for the
        // other ids on this ticket.
        requiredGuid("ShoppingVoucherOperationId", t.shoppingVoucherOperationId)
        requiredGuid("ShoppingVoucherReceiptId", t.shoppingVoucherReceiptId)
        // Omitted when null.
        t.operationId?.let { guid("OperationId", it) }
        str("No", t.no)
        str("CallNo", t.callNo)
        guid("TillId", t.tillId)
        str("TillNo", t.tillNo)
        guid("CashierId", t.cashierId)
        str("Cashier", t.cashier)
        enumCs("Status", t.status.cs)
        str("Reference", t.reference)
        str("CustomerName", t.customerName)
        guid("CustomerId", t.customerId)
        str("CustomerTaxId", t.customerTaxId)
        dateOnly("Date", t.date)
        dateTimeOffset("Timestamp", t.timestamp)
        // A null delivery surcharge / surcharge name is omitted.
        enumCs("Channel", t.channel?.cs)
        enumCs("Delivery", t.delivery?.cs)
        t.deliverySurcharge?.let { decimal("DeliverySurcharge", it) }
        t.deliverySurchargeName?.let { str("DeliverySurchargeName", it) }
        guid("TableSessionId", t.tableSessionId)
        guid("ParentTicketId", t.parentTicketId)
        enumCs("SplitMethod", t.splitMethod?.cs)
        int("GuestNo", t.guestNo)
        int("GuestCount", t.guestCount)
        decimal("Tax", t.tax)
        decimal("Discount", t.discount)
        decimal("ManualDiscountAmount", t.manualDiscountAmount)
        str("ManualDiscountReason", t.manualDiscountReason)
        str("ManualDiscountApprovedBy", t.manualDiscountApprovedBy)
        guid("CouponId", t.couponId)
        decimal("LoyaltyPointsEarned", t.loyaltyPointsEarned)
        decimal("LoyaltyPointsRedeemed", t.loyaltyPointsRedeemed)
        decimal("LoyaltyRedemptionAmount", t.loyaltyRedemptionAmount)
        str("MembershipTierAtSale", t.membershipTierAtSale)
        guid("VoucherId", t.voucherId)
        str("VoucherCode", t.voucherCode)
        decimal("VoucherDiscountAmount", t.voucherDiscountAmount)
        // Promotion discounts and, further down, additional charges are nested arrays built by the
        // shared codecs that Receipt also uses.
        objArray("PromotionDiscounts", t.promotionDiscounts, MessagePacker::packPromotionDiscount)
        guid("ReferrerId", t.referrerId)
        str("ReferrerName", t.referrerName)
        guid("ServiceAppointmentId", t.serviceAppointmentId)
        decimal("TipAmount", t.tipAmount)
        guid("TipEmployeeId", t.tipEmployeeId)
        // The key is "DepositApplied" but the value comes from serviceDepositApplied. Receipt uses
        // the same key–property pairing.
        decimal("DepositApplied", t.serviceDepositApplied)
        objArray("AdditionalCharges", t.additionalCharges, MessagePacker::packAdditionalCharge)
        guid("AuthorizingPharmacistId", t.authorizingPharmacistId)
        str("AuthorizingPharmacistName", t.authorizingPharmacistName)
        str("AuthorizingPharmacistLicenseNo", t.authorizingPharmacistLicenseNo)
        guid("VehicleId", t.vehicleId)
        str("VehiclePlateNo", t.vehiclePlateNo)
        int("OdometerAtService", t.odometerAtService)
        enumCs("JobStatus", t.jobStatus?.cs)
        dateTimeOffset("DroppedOffAt", t.droppedOffAt)
        dateTimeOffset("PromisedAt", t.promisedAt)
        dateTimeOffset("PickedUpAt", t.pickedUpAt)
        decimal("ItemsSubtotal", t.itemsSubtotal)
        decimal("ItemsTax", t.itemsTax)
        decimal("TotalAdditionalCharges", t.totalAdditionalCharges)
        decimal("Total", t.total)
        decimal("TotalAfterTax", t.totalAfterTax)
        decimal("RoundingAdjustment", t.roundingAdjustment)
        decimal("TotalExcludingTax", t.totalExcludingTax)
    }.writeTo(this)
}

/**
 * Writes a receipt. It mirrors much of Ticket (ids, split and guest data, vouchers, promotion
 * discounts, loyalty, tips, pharmacy and vehicle fields) and adds store and device ids, build
 * duration, void timestamp and the loyalty balance at sale. Unlike Ticket, it writes no delivery
 * fields or totals other than TotalAfterTax, RoundingAdjustment and Tax.
 */
internal fun MessagePacker.packReceipt(r: Receipt) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, r.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, r.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, r.drainedTimestamp)
        str(LAST_SYNC_ERROR, r.lastSyncError)
        guid("ReceiptId", r.receiptId)
        str("No", r.no)
        guid("CashierId", r.cashierId)
        str("Cashier", r.cashier)
        guid("TicketId", r.ticketId)
        str("TicketNo", r.ticketNo)
        // As in Ticket, OperationId is left out entirely when null instead of being passed to
        // guid.
        r.operationId?.let { guid("OperationId", it) }
        guid("ParentTicketId", r.parentTicketId)
        enumCs("SplitMethod", r.splitMethod?.cs)
        int("GuestNo", r.guestNo)
        int("GuestCount", r.guestCount)
        guid("TableSessionId", r.tableSessionId)
        guid("ReferrerId", r.referrerId)
        str("ReferrerName", r.referrerName)
        guid("VoucherId", r.voucherId)
        str("VoucherCode", r.voucherCode)
        decimal("VoucherDiscountAmount", r.voucherDiscountAmount)
        objArray("PromotionDiscounts", r.promotionDiscounts, MessagePacker::packPromotionDiscount)
        guid("TillId", r.tillId)
        str("TillNo", r.tillNo)
        guid("StoreId", r.storeId)
        guid("DeviceId", r.deviceId)
        str("CustomerName", r.customerName)
        guid("CustomerId", r.customerId)
        str("CustomerTaxId", r.customerTaxId)
        str("MembershipTierAtSale", r.membershipTierAtSale)
        decimal("LoyaltyPointsEarned", r.loyaltyPointsEarned)
        decimal("LoyaltyPointsRedeemed", r.loyaltyPointsRedeemed)
        // LoyaltyPointsBalanceAtSale goes through requiredDecimal, while the earned and redeemed
        // points beside it use plain decimal.
        requiredDecimal("LoyaltyPointsBalanceAtSale", r.loyaltyPointsBalanceAtSale)
        int("BuildDurationSeconds", r.buildDurationSeconds)
        guid("ServiceAppointmentId", r.serviceAppointmentId)
        decimal("TipAmount", r.tipAmount)
        guid("TipEmployeeId", r.tipEmployeeId)
        // The key is "DepositApplied", filled from serviceDepositApplied just as in packTicket.
        decimal("DepositApplied", r.serviceDepositApplied)
        enumCs("Status", r.status.cs)
        dateOnly("Date", r.date)
        dateTimeOffset("Timestamp", r.timestamp)
        guid("AuthorizingPharmacistId", r.authorizingPharmacistId)
        str("AuthorizingPharmacistName", r.authorizingPharmacistName)
        str("AuthorizingPharmacistLicenseNo", r.authorizingPharmacistLicenseNo)
        guid("VehicleId", r.vehicleId)
        str("VehiclePlateNo", r.vehiclePlateNo)
        int("OdometerAtService", r.odometerAtService)
        dateTimeOffset("DroppedOffAt", r.droppedOffAt)
        dateTimeOffset("PromisedAt", r.promisedAt)
        dateTimeOffset("PickedUpAt", r.pickedUpAt)
        decimal("Discount", r.discount)
        str("DiscountCode", r.discountCode)
        str("ManualDiscountReason", r.manualDiscountReason)
        dateTimeOffset("VoidTimestamp", r.voidTimestamp)
        objArray("AdditionalCharges", r.additionalCharges, MessagePacker::packAdditionalCharge)
        decimal("TotalAfterTax", r.totalAfterTax)
        decimal("RoundingAdjustment", r.roundingAdjustment)
        decimal("Tax", r.tax)
    }.writeTo(this)
}

/**
 * Writes one returned line item. It carries the original quantity and price data plus
 * ReturnedQuantity, ValueFactor, policy and allocated amount, and it reuses the add-on codec for
 * AddOnItems.
 */
internal fun MessagePacker.packReturnedLineItem(li: ReturnedLineItem) {
    EntityMapWriter().apply {
        guid("LineItemId", li.lineItemId)
        guid("ProductId", li.productId)
        str("Code", li.code)
        str("Description", li.description)
        decimal("Quantity", li.quantity)
        decimal("UnitPrice", li.unitPrice)
        decimal("Tax", li.tax)
        objArray("AddOnItems", li.addOnItems, MessagePacker::packAddOnItem)
        decimal("ReturnedQuantity", li.returnedQuantity)
        decimal("ValueFactor", li.valueFactor)
        guid("ReturnedPolicyId", li.returnedPolicyId)
        decimal("AllocatedReturnedAmount", li.allocatedReturnedAmount)
        decimal("Discount", li.discount)
        // Same tri-state handling as in packLineItem: a null flag is packed as nil, and the key is
        // always present.
        raw("PriceIncludesTax") {
            val priceIncludesTax = li.priceIncludesTax
            if (priceIncludesTax == null) it.packNil() else it.packBoolean(priceIncludesTax)
        }
        // Unlike packLineItem, BillDiscountShare is written even when zero. A share of 0.00 is
        // omitted on a sale line but sent on a returned line, while a share of 1.25 is sent by
        // both.
        decimal("BillDiscountShare", li.billDiscountShare)
        decimal("PortionMultiplier", li.portionMultiplier)
    }.writeTo(this)
}

/**
 * Writes a returned receipt that links the original receipt and ticket with the till, cashier,
 * supervisor and optional exchange ticket of the return. It nests the returned items through
 * packReturnedLineItem and the refunds through packPayment.
 */
internal fun MessagePacker.packReturnedReceipt(r: ReturnedReceipt) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, r.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, r.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, r.drainedTimestamp)
        str(LAST_SYNC_ERROR, r.lastSyncError)
        guid("ReturnedReceiptId", r.returnedReceiptId)
        guid("ReceiptId", r.receiptId)
        str("ReceiptNo", r.receiptNo)
        guid("TicketId", r.ticketId)
        str("TicketNo", r.ticketNo)
        str("No", r.no)
        dateOnly("Date", r.date)
        dateTimeOffset("Timestamp", r.timestamp)
        objArray("ReturnedItems", r.returnedItems, MessagePacker::packReturnedLineItem)
        // Refund payments are full Payment records, so the gateway-status index, the empty-string
        // defaults and the optional TradeIn all apply to refunds as well.
        objArray("RefundPayments", r.refundPayments, MessagePacker::packPayment)
        decimal("RoundingAdjustment", r.roundingAdjustment)
        str("OriginalTillNo", r.originalTillNo)
        guid("OriginalTillId", r.originalTillId)
        guid("ReturnedTillId", r.returnedTillId)
        guid("CustomerId", r.customerId)
        str("ReturnedTillNo", r.returnedTillNo)
        str("OriginalCashier", r.originalCashier)
        str("ReturnedCashier", r.returnedCashier)
        guid("OriginalCashierId", r.originalCashierId)
        guid("ReturnedCashierId", r.returnedCashierId)
        str("Reason", r.reason)
        str("Comment", r.comment)
        guid("SupervisorId", r.supervisorId)
        str("SupervisorName", r.supervisorName)
        guid("ExchangeTicketId", r.exchangeTicketId)
    }.writeTo(this)
}

/**
 * Writes a sales till session: sync keys, store, device, cashier, status, opened and closed times,
 * and the cash totals. Closed is passed to dateTimeOffset like any other timestamp, so an open
 * till relies on that helper's handling of a missing value.
 */
internal fun MessagePacker.packSalesTill(t: SalesTill) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, t.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, t.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, t.drainedTimestamp)
        str(LAST_SYNC_ERROR, t.lastSyncError)
        guid("SalesTillId", t.salesTillId)
        guid("StoreId", t.storeId)
        guid("DeviceId", t.deviceId)
        str("No", t.no)
        guid("CashierId", t.cashierId)
        str("Cashier", t.cashier)
        enumCs("Status", t.status.cs)
        dateOnly("Date", t.date)
        dateTimeOffset("Opened", t.opened)
        dateTimeOffset("Closed", t.closed)
        decimal("TotalSales", t.totalSales)
        decimal("TotalCashSales", t.totalCashSales)
        decimal("StartingCash", t.startingCash)
        decimal("EndingCash", t.endingCash)
        decimal("TotalDrops", t.totalDrops)
        decimal("TotalTopUps", t.totalTopUps)
        decimal("TotalCashIn", t.totalCashIn)
        decimal("TotalCashOut", t.totalCashOut)
    }.writeTo(this)
}

/**
 * Writes the jewellery detail of a line item. The fixed purity, weight, rate, making-charge and
 * tag fields are always passed to the writer. A long tail of optional fields (measurement basis,
 * tag weights, correction, approvals, cost basis, rate snapshot, entered weight and piece id) is
 * guarded with safe calls, so each key is present only when its value is set.
 */
internal fun MessagePacker.packJewelleryLineDetail(j: JewelleryLineDetail) {
    EntityMapWriter().apply {
        str("PurityCode", j.purityCode)
        decimal("PurityFactor", j.purityFactor)
        decimal("GrossWeightGrams", j.grossWeightGrams)
        decimal("MetalWeightGrams", j.metalWeightGrams)
        decimal("StoneWeightGrams", j.stoneWeightGrams)
        decimal("MetalRatePerGram", j.metalRatePerGram)
        decimal("MetalBuyRatePerGram", j.metalBuyRatePerGram)
        decimal("MetalValue", j.metalValue)
        decimal("MakingCharge", j.makingCharge)
        enumCs("MakingChargeMode", j.makingChargeMode.cs)
        decimal("MakingChargeRatePerGram", j.makingChargeRatePerGram)
        guid("GoldRateId", j.goldRateId)
        str("CertificateNo", j.certificateNo)
        str("TagCode", j.tagCode)
        bool("IsStudded", j.isStudded)
        // From here on, every nullable field is wrapped in let, so the key itself is missing when
        // the value is null. That differs from certificateNo or goldRateId above, which are handed
        // to the writer even when null.
        j.measurementBasis?.let { str("MeasurementBasis", it) }
        j.tagGrossWeightGrams?.let { decimal("TagGrossWeightGrams", it) }
        j.tagStoneWeightGrams?.let { decimal("TagStoneWeightGrams", it) }
        j.correctionReason?.let { str("CorrectionReason", it) }
        j.correctionApproverId?.let { guid("CorrectionApproverId", it) }
        // Making-charge approval diagnostics — emitted only when set.
        j.makingChargeApproval?.let { obj("MakingChargeApproval", it, MessagePacker::packMakingChargeApproval) }
        j.makingChargeMinimumPerGram?.let { decimal("MakingChargeMinimumPerGram", it) }
        j.makingChargePolicyVersion?.let { int("MakingChargePolicyVersion", it) }
        // Cost-basis and rate snapshots — emitted only when set.
        j.costBasis?.let { basis ->
            obj("CostBasis", basis) { p, b ->
                EntityMapWriter().apply {
                    // The cost basis is written inline with its own EntityMapWriter into p, the
                    // packer that obj hands to the lambda. There is no separate codec function for
                    // it, so any other place that needs a cost basis would have to repeat these
                    // keys.
                    str("Uom", b.uom)
                    decimal("UnitCost", b.unitCost)
                    decimal("Grams", b.grams)
                    decimal("LineCost", b.lineCost)
                    str("Source", b.source)
                }.writeTo(p)
            }
        }
        // The rate snapshot fields (version, source, quote and validity times, quoted unit,
        // entered weight, grams per baht) are each written independently. Setting only some of
        // them yields a partial snapshot on the wire.
        j.rateVersion?.let { int("RateVersion", it) }
        j.rateSource?.let { str("RateSource", it) }
        j.rateQuotedAt?.let { dateTimeOffset("RateQuotedAt", it) }
        j.rateValidUntil?.let { dateTimeOffset("RateValidUntil", it) }
        j.quotedUnit?.let { str("QuotedUnit", it) }
        j.enteredWeightValue?.let { decimal("EnteredWeightValue", it) }
        j.enteredWeightUnit?.let { str("EnteredWeightUnit", it) }
        j.gramsPerBaht?.let { decimal("GramsPerBaht", it) }
        // The rate override approval reuses packMakingChargeApproval, so it carries the same keys
        // as the making-charge approval above.
        j.rateOverrideApproval?.let { obj("RateOverrideApproval", it, MessagePacker::packMakingChargeApproval) }
        // Emitted only when set.
        j.pieceId?.let { guid("PieceId", it) }
    }.writeTo(this)
}

/**
 * Writes one item bought back from a customer: purity, gross weight, deduction and rate per gram,
 * plus optional image and product links. No value is computed here; the parent sends TotalAmount
 * separately.
 */
internal fun MessagePacker.packGoldBuyBackItem(i: GoldBuyBackItem) {
    EntityMapWriter().apply {
        guid("GoldBuyBackItemId", i.goldBuyBackItemId)
        str("Description", i.description)
        str("PurityCode", i.purityCode)
        decimal("GrossWeightGrams", i.grossWeightGrams)
        decimal("DeductionGrams", i.deductionGrams)
        str("DeductionReason", i.deductionReason)
        decimal("RatePerGram", i.ratePerGram)
        guid("GoldRateId", i.goldRateId)
        str("ImageStoreId", i.imageStoreId)
        guid("ProductId", i.productId)
        str("Notes", i.notes)
    }.writeTo(this)
}

/**
 * Writes a gold buy-back. It covers the four sync keys, till, cashier and customer, the seller's
 * identity documents, the purchased items, the total and payment method, the offset ticket, void
 * fields and notes. The seller id type, number and country and the trade-in tender are left out
 * when null, while the document-number fields above are always passed to str.
 */
internal fun MessagePacker.packGoldBuyBack(b: GoldBuyBack) {
    EntityMapWriter().apply {
        enumCs(SYNC_STATUS, b.syncStatus.cs)
        enumCs(LAST_SYNC_DIRECTION, b.lastSyncDirection.cs)
        dateTimeOffset(DRAINED_TIMESTAMP, b.drainedTimestamp)
        str(LAST_SYNC_ERROR, b.lastSyncError)
        guid("GoldBuyBackId", b.goldBuyBackId)
        str("No", b.no)
        dateOnly("Date", b.date)
        dateTimeOffset("Timestamp", b.timestamp)
        guid("StoreId", b.storeId)
        guid("SalesTillId", b.salesTillId)
        str("TillNo", b.tillNo)
        guid("CashierId", b.cashierId)
        str("Cashier", b.cashier)
        guid("DeviceId", b.deviceId)
        guid("CustomerId", b.customerId)
        str("CustomerName", b.customerName)
        str("CustomerPhone", b.customerPhone)
        // Seller identity evidence.
        str("IcNumber", b.icNumber)
        str("PassportNumber", b.passportNumber)
        str("NationalId", b.nationalId)
        str("IdImageStoreId", b.idImageStoreId)
        objArray("Items", b.items, MessagePacker::packGoldBuyBackItem)
        decimal("TotalAmount", b.totalAmount)
        enumCs("PaymentMethod", b.paymentMethod.cs)
        guid("CashMovementId", b.cashMovementId)
        guid("OffsetTicketId", b.offsetTicketId)
        str("OffsetTicketNo", b.offsetTicketNo)
        enumCs("Status", b.status.cs)
        str("VoidReason", b.voidReason)
        str("VoidedBy", b.voidedBy)
        dateTimeOffset("VoidedAt", b.voidedAt)
        str("Notes", b.notes)
        // These three seller-id keys are conditional, unlike IcNumber, PassportNumber and
        // NationalId above, which are passed to str whether set or not.
        b.sellerIdType?.let { str("SellerIdType", it) }
        b.sellerIdNumber?.let { str("SellerIdNumber", it) }
        b.sellerIdCountry?.let { str("SellerIdCountry", it) }
        // TradeIn reuses packTradeInTender, the codec that Payment also uses.
        b.tradeIn?.let { obj("TradeIn", it, MessagePacker::packTradeInTender) }
    }.writeTo(this)
}
