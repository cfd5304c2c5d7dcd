package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LoyaltyEarnRule
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.model.PromotionStackingMode
import com.garnevel.core.model.UpsellPairing
import java.math.BigDecimal

// Converts model objects to and from their JSON wire form.
object JsonCodec {
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    /**
     * Only PromotionId is required; it throws IllegalStateException when absent. A missing
     * ValidFrom becomes JSON_EPOCH_DATE and a missing Priority becomes 0, so sparse input still
     * decodes.
     */
    fun decodePromotion(json: String): Promotion {
        val n = mapper.readTree(json)
        return Promotion(
            promotionId = n.uuid("PromotionId") ?: error("Promotion.PromotionId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            validFrom = n.date("ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = n.date("ValidUntil"),
            stores = n.guidList("Stores"),
            isDiscontinued = n.bool("IsDiscontinued"),
            percentage = n.dec("Percentage"),
            value = n.dec("Value"),
            attachToReceipt = n.bool("AttachToReceipt"),
            attachToProduct = n.bool("AttachToProduct"),
            minReceiptAmount = n.dec("MinReceiptAmount"),
            products = n.guidList("Products"),
            productCategories = n.strList("ProductCategories"),
            customers = n.guidList("Customers"),
            customerTiers = n.strList("CustomerTiers"),
            customerCategories = n.strList("CustomerCategories"),
            periods = n.periods("Periods"),
            giftRules = n.giftRules("GiftRules"),
            rules = n.promotionRules("Rules"),
            stackingMode = enumOrFirst(n.str("StackingMode"), PromotionStackingMode.entries, PromotionStackingMode.BestOnly),
            priority = n.intOrNull("Priority") ?: 0,
            excludedPromotionIds = n.guidList("ExcludedPromotionIds"),
            maxRedemptionsPerCustomer = n.intOrNull("MaxRedemptionsPerCustomer"),
            channels = n.field("Channels")?.takeIf { it.isArray }?.mapNotNull { v ->
                when {
                    // JSON null entries are skipped. If the field is missing or not an array, the
                    // result is an empty list.
                    v.isNull -> null
                    // A numeric entry is read as an ordinal, so reordering OrderChannel changes
                    // which channel stored numbers decode to. An out-of-range index becomes null
                    // and is dropped by mapNotNull.
                    v.isNumber -> OrderChannel.values().getOrNull(v.asInt())
                    else -> OrderChannel.values().firstOrNull { it.name.equals(v.asText(), true) }
                }
            }.orEmpty(),
            deliveryModes = n.field("DeliveryModes")?.takeIf { it.isArray }?.mapNotNull { v ->
                when {
                    v.isNull -> null
                    // Same rule as Channels: numbers are ordinals into DeliveryOptions, and text
                    // matches an enum name regardless of case. Unmatched entries are dropped,
                    // never rejected.
                    v.isNumber -> DeliveryOptions.values().getOrNull(v.asInt())
                    else -> DeliveryOptions.values().firstOrNull { it.name.equals(v.asText(), true) }
                }
            }.orEmpty()
        )
    }

    /* ---------- Loyalty ---------- */

    fun encodeLoyaltyProgram(p: LoyaltyProgram): String {
        // Keys must match those read by decodeLoyaltyProgram exactly, or values round-trip to
        // their defaults.
        val o = mapper.createObjectNode()
        o.put("LoyaltyProgramId", p.loyaltyProgramId.toString())
        o.put("ProgramCode", p.programCode); o.put("Name", p.name); o.put("IsDiscontinued", p.isDiscontinued)
        o.putDec("PointsPerCurrency", p.pointsPerCurrency); o.putDec("SpendAmount", p.spendAmount)
        o.putDec("PointsAwarded", p.pointsAwarded)
        o.putDec("RedemptionValuePerPoint", p.redemptionValuePerPoint)
        o.putDec("MinimumRedemptionPoints", p.minimumRedemptionPoints)
        o.putDec("MaximumRedeemPercentage", p.maximumRedeemPercentage)
        o.putDate("EffectiveDateFrom", p.effectiveDateFrom); o.putDate("EffectiveDateUntil", p.effectiveDateUntil)
        return mapper.writeValueAsString(o)
    }

    /**
     * Missing numeric settings take fixed defaults: 1 for PointsPerCurrency, SpendAmount and
     * PointsAwarded, 0.01 per point, a 0 minimum and a 100 maximum percentage. A missing
     * LoyaltyProgramId throws.
     */
    fun decodeLoyaltyProgram(json: String): LoyaltyProgram {
        val n = mapper.readTree(json)
        return LoyaltyProgram(
            loyaltyProgramId = n.uuid("LoyaltyProgramId") ?: error("LoyaltyProgram.LoyaltyProgramId missing"),
            programCode = n.str("ProgramCode") ?: "",
            name = n.str("Name") ?: "",
            isDiscontinued = n.bool("IsDiscontinued"),
            pointsPerCurrency = n.dec("PointsPerCurrency") ?: BigDecimal.ONE,
            spendAmount = n.dec("SpendAmount") ?: BigDecimal.ONE,
            pointsAwarded = n.dec("PointsAwarded") ?: BigDecimal.ONE,
            redemptionValuePerPoint = n.dec("RedemptionValuePerPoint") ?: BigDecimal("0.01"),
            minimumRedemptionPoints = n.dec("MinimumRedemptionPoints") ?: BigDecimal.ZERO,
            maximumRedeemPercentage = n.dec("MaximumRedeemPercentage") ?: BigDecimal("100"),
            effectiveDateFrom = n.date("EffectiveDateFrom"),
            effectiveDateUntil = n.date("EffectiveDateUntil")
        )
    }

    fun encodeLoyaltyEarnRule(r: LoyaltyEarnRule): String {
        val o = mapper.createObjectNode()
        o.put("LoyaltyEarnRuleId", r.loyaltyEarnRuleId.toString()); o.put("Name", r.name)
        // ProductId and Category are optional here, matching their nullable decode in
        // decodeLoyaltyEarnRule.
        o.putGuid("ProductId", r.productId); o.put("Category", r.category)
        o.putDec("Multiplier", r.multiplier)
        o.putDate("EffectiveDateFrom", r.effectiveDateFrom); o.putDate("EffectiveDateUntil", r.effectiveDateUntil)
        o.put("IsDiscontinued", r.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    /**
     * ProductId and Category have no fallback and stay null when absent. Multiplier defaults to 1.
     */
    fun decodeLoyaltyEarnRule(json: String): LoyaltyEarnRule {
        val n = mapper.readTree(json)
        return LoyaltyEarnRule(
            loyaltyEarnRuleId = n.uuid("LoyaltyEarnRuleId") ?: error("LoyaltyEarnRule.LoyaltyEarnRuleId missing"),
            name = n.str("Name") ?: "",
            productId = n.uuid("ProductId"),
            category = n.str("Category"),
            multiplier = n.dec("Multiplier") ?: BigDecimal.ONE,
            effectiveDateFrom = n.date("EffectiveDateFrom"),
            effectiveDateUntil = n.date("EffectiveDateUntil"),
            isDiscontinued = n.bool("IsDiscontinued")
        )
    }

    /**
     * Ids are written with toString, which is the text form that uuid() reads back on decode.
     */
    fun encodeCouponUsage(u: CouponUsage): String {
        val o = mapper.createObjectNode()
        o.put("CouponUsageId", u.couponUsageId.toString()); o.put("CouponId", u.couponId.toString())
        o.put("Code", u.code); o.putDate("Date", u.date); o.putOdt("Timestamp", u.timestamp)
        o.put("CustomerId", u.customerId.toString()); o.put("TillId", u.tillId.toString())
        o.put("TicketNo", u.ticketNo); o.put("TillNo", u.tillNo); o.put("TicketId", u.ticketId.toString())
        o.put("ReceiptId", u.receiptId.toString()); o.put("CashierId", u.cashierId.toString())
        o.putDec("Amount", u.amount); o.put("IsDiscontinued", u.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    /**
     * Only CouponUsageId is mandatory. Other ids fall back to EMPTY_UUID, text to "", Amount to
     * zero and Date to JSON_EPOCH_DATE, so a partial record decodes without error.
     */
    fun decodeCouponUsage(json: String): CouponUsage {
        val n = mapper.readTree(json)
        return CouponUsage(
            couponUsageId = n.uuid("CouponUsageId") ?: error("CouponUsage.CouponUsageId missing"),
            couponId = n.uuid("CouponId") ?: EMPTY_UUID, code = n.str("Code") ?: "",
            date = n.date("Date") ?: JSON_EPOCH_DATE, timestamp = n.odt("Timestamp"),
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID, tillId = n.uuid("TillId") ?: EMPTY_UUID,
            ticketNo = n.str("TicketNo") ?: "", tillNo = n.str("TillNo") ?: "",
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID, receiptId = n.uuid("ReceiptId") ?: EMPTY_UUID,
            cashierId = n.uuid("CashierId") ?: EMPTY_UUID, amount = n.dec("Amount") ?: BigDecimal.ZERO,
            isDiscontinued = n.bool("IsDiscontinued")
        )
    }

    fun encodePromotionRedemption(r: PromotionRedemption): String {
        val o = mapper.createObjectNode()
        o.put("PromotionRedemptionId", r.promotionRedemptionId.toString())
        o.put("PromotionId", r.promotionId.toString()); o.put("CustomerId", r.customerId.toString())
        o.putDate("Date", r.date); o.put("TicketId", r.ticketId.toString()); o.put("TicketNo", r.ticketNo)
        o.putDec("DiscountAmount", r.discountAmount); o.putOdt("Timestamp", r.timestamp)
        return mapper.writeValueAsString(o)
    }

    /**
     * As with coupon usage, only the redemption id is required. Everything else falls back to
     * EMPTY_UUID, "", zero or JSON_EPOCH_DATE.
     */
    fun decodePromotionRedemption(json: String): PromotionRedemption {
        val n = mapper.readTree(json)
        return PromotionRedemption(
            promotionRedemptionId = n.uuid("PromotionRedemptionId") ?: error("PromotionRedemption.PromotionRedemptionId missing"),
            promotionId = n.uuid("PromotionId") ?: EMPTY_UUID, customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            date = n.date("Date") ?: JSON_EPOCH_DATE, ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = n.str("TicketNo") ?: "", discountAmount = n.dec("DiscountAmount") ?: BigDecimal.ZERO,
            timestamp = n.odt("Timestamp")
        )
    }

    /* ---------- UpsellPairing ---------- */

    fun encodeUpsellPairing(p: UpsellPairing): String {
        val o = mapper.createObjectNode()
        o.put("UpsellPairingId", p.upsellPairingId.toString())
        // The trigger type is written by enum name, so renaming a constant changes the wire value.
        o.put("TriggerType", p.triggerType.name)
        o.putGuid("TriggerProductId", p.triggerProductId)
        o.putStr("TriggerProductName", p.triggerProductName)
        o.putStr("TriggerCategory", p.triggerCategory)
        o.put("SuggestProductId", p.suggestProductId.toString())
        o.putStr("SuggestProductName", p.suggestProductName)
        o.putGuid("PromotionId", p.promotionId)
        o.putStr("Script", p.script)
        o.putStr("DisplayReason", p.displayReason)
        o.put("Priority", p.priority)
        o.put("IsActive", p.isActive)
        o.putStrArray("Channels", p.channels)
        o.putDate("ValidFrom", p.validFrom)
        o.putDate("ValidTo", p.validTo)
        o.put("StayUntilCheckout", p.stayUntilCheckout)
        return mapper.writeValueAsString(o)
    }

}
