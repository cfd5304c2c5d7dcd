package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.BuffetGuestCategory
import com.garnevel.core.model.BuffetHoliday
import com.garnevel.core.model.BuffetPackage
import com.garnevel.core.model.BuffetPricingRule
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal

// Decoders that turn JSON text into buffet package, guest category, pricing rule and holiday models.
public object JsonCodec {
    /**
     * JvmField exposes mapper to Java callers as a plain static field. Every decoder shares it, so
     * changing its configuration changes all of them.
     */
    @JvmField
    public val mapper: ObjectMapper = ObjectMapper()

    // ─── Buffet decoders ─────────────────────────────────────────────────────────

    @Throws(JsonProcessingException::class)
    public fun decodeBuffetPackage(json: String): BuffetPackage {
        // Malformed text makes readTree throw JsonProcessingException. A missing id instead throws
        // IllegalStateException from error(), which the Throws annotation does not list.
        val n = mapper.readTree(json)
        // Only the id is required. With no timing fields, a package gets a 90-minute limit,
        // 15-minute overtime blocks, PerHead overtime and Timed pricing.
        return BuffetPackage(
            id = n.uuid("BuffetPackageId") ?: error("BuffetPackage.BuffetPackageId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            description = n.str("Description") ?: "",
            timeLimitMinutes = n.intOrNull("TimeLimitMinutes") ?: 90,
            overtimeBlockMinutes = n.intOrNull("OvertimeBlockMinutes") ?: 15,
            overtimeChargeType = n.str("OvertimeChargeType") ?: "PerHead",
            flatOvertimeRate = n.dec("FlatOvertimeRate") ?: BigDecimal.ZERO,
            sortOrder = n.intOrNull("SortOrder") ?: 0,
            isActive = n.boolOrNull("IsActive") ?: true,
            pricingMode = n.str("PricingMode") ?: "Timed",
        )
    }

    @Throws(JsonProcessingException::class)
    public fun decodeBuffetGuestCategory(json: String): BuffetGuestCategory {
        val n = mapper.readTree(json)
        return BuffetGuestCategory(
            id = n.uuid("BuffetGuestCategoryId") ?: error("BuffetGuestCategory.BuffetGuestCategoryId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            ruleDescription = n.str("RuleDescription") ?: "",
            isChargeable = n.boolOrNull("IsChargeable") ?: true,
            sortOrder = n.intOrNull("SortOrder") ?: 0,
            isActive = n.boolOrNull("IsActive") ?: true,
        )
    }

    @Throws(JsonProcessingException::class)
    public fun decodeBuffetPricingRule(json: String): BuffetPricingRule {
        val n = mapper.readTree(json)
        // The package and guest category links fall back to EMPTY_UUID instead of failing, so
        // callers must check for it before any lookup.
        return BuffetPricingRule(
            id = n.uuid("BuffetPricingRuleId") ?: error("BuffetPricingRule.BuffetPricingRuleId missing"),
            packageId = n.uuid("BuffetPackageId") ?: EMPTY_UUID,
            guestCategoryId = n.uuid("BuffetGuestCategoryId") ?: EMPTY_UUID,
            dayType = n.str("DayType") ?: "Weekday",
            timeSlot = n.str("TimeSlot") ?: "AllDay",
            price = n.dec("Price") ?: BigDecimal.ZERO,
            overtimeRate = n.dec("OvertimeRate") ?: BigDecimal.ZERO,
        )
    }

    @Throws(JsonProcessingException::class)
    public fun decodeBuffetHoliday(json: String): BuffetHoliday {
        val n = mapper.readTree(json)
        // A missing Date becomes JSON_EPOCH_DATE, never null.
        return BuffetHoliday(
            id = n.uuid("BuffetHolidayId") ?: error("BuffetHoliday.BuffetHolidayId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            name = n.str("Name") ?: "",
            date = n.date("Date") ?: JSON_EPOCH_DATE,
        )
    }

}
