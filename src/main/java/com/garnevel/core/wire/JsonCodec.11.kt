package com.garnevel.core.wire

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.garnevel.core.model.Coupon
import com.garnevel.core.model.Customer
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal

/**
 * Each entity is built by hand into an ObjectNode with literal PascalCase keys, so the mapper's
 * naming and visibility settings do not shape these payloads. Decoding walks the tree key by key,
 * and encode and decode must use the same key spellings.
 */
public object JsonCodec {

    // -------------------------------------------------------------------------------------
    // Shared mapper.
    // -------------------------------------------------------------------------------------

    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder()
        .propertyNamingStrategy(PropertyNamingStrategies.LOWER_CAMEL_CASE)
        .visibility(PropertyAccessor.FIELD, Visibility.ANY)
        .visibility(PropertyAccessor.GETTER, Visibility.NONE)
        .visibility(PropertyAccessor.SETTER, Visibility.NONE)
        .visibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .build()

    // ---------------------------------------------------------------------- InsurancePanel

    fun encodeInsurancePanel(p: InsurancePanel): String = mapper.run {
        val node = createObjectNode()
        // The UUID is sent as its string form, and uuid() parses it back when decoding.
        node.put("InsurancePanelId", p.insurancePanelId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        node.putStr("PriceTier", p.priceTier)
        node.put("IsActive", p.isActive)
        // This writes the sync metadata. decodeInsurancePanel reads it back from the SyncStatus,
        // LastSyncDirection, DrainedTimestamp and LastSyncError keys.
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        writeValueAsString(node)
    }

    /**
     * Only the ID is mandatory. A missing InsurancePanelId throws IllegalStateException through
     * error(), while other absent keys fall back to defaults: IsActive to true, SyncStatus to
     * Synced and LastSyncDirection to None. A present but unknown enum name makes valueOf throw
     * IllegalArgumentException.
     */
    fun decodeInsurancePanel(json: String): InsurancePanel = mapper.run {
        // readTree throws JsonProcessingException on malformed input before any field is read.
        val n = readTree(json)
        InsurancePanel(
            insurancePanelId = n.uuid("InsurancePanelId") ?: error("InsurancePanel.InsurancePanelId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            priceTier = n.str("PriceTier"),
            isActive = n.bool("IsActive", default = true),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    // ---------------------------------------------------------------------------- Customer

    fun encodeCustomer(c: Customer): String = mapper.run {
        val node = createObjectNode()
        node.put("CustomerId", c.customerId.toString())
        node.put("No", c.no)
        node.put("Name", c.name)
        node.put("Telephone", c.telephone)
        node.put("Category", c.category)
        node.put("Tier", c.tier)
        node.put("MembershipTier", c.membershipTier)
        node.putGuid("MembershipTierId", c.membershipTierId)
        // Monetary and point values go through putDec. On decode, a missing value becomes
        // BigDecimal.ZERO rather than null.
        node.putDec("LoyaltyPointsBalance", c.loyaltyPointsBalance)
        node.putDec("CurrentArBalance", c.currentArBalance)
        node.putDate("Since", c.since)
        node.put("TotalVisits", c.totalVisits)
        node.putDec("LifetimeValue", c.lifetimeValue)
        node.putOdt("LastPurchaseAt", c.lastPurchaseAt)
        // ObjectNode.put with a null String stores a JSON null node, so absent identity numbers
        // are sent as explicit nulls rather than being left out.
        node.put("IcNumber", c.icNumber)
        node.put("PassportNumber", c.passportNumber)
        node.put("NationalId", c.nationalId)
        node.put("NationalIdType", c.nationalIdType)
        node.putDate("DateOfBirth", c.dateOfBirth)
        node.put("PdpaConsentGiven", c.pdpaConsentGiven)
        node.putOdt("PdpaConsentTimestamp", c.pdpaConsentTimestamp)
        node.put("IsDiscontinued", c.isDiscontinued)
        putSync(node, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        writeValueAsString(node)
    }

    /**
     * Only CustomerId is required. Missing strings become "", the two balances and LifetimeValue
     * become BigDecimal.ZERO, and TotalVisits becomes 0. Identity numbers, dates and
     * MembershipTierId stay null.
     */
    fun decodeCustomer(json: String): Customer = mapper.run {
        val n = readTree(json)
        Customer(
            customerId = n.uuid("CustomerId") ?: error("Customer.CustomerId missing"),
            no = n.str("No") ?: "",
            name = n.str("Name") ?: "",
            telephone = n.str("Telephone") ?: "",
            category = n.str("Category") ?: "",
            tier = n.str("Tier") ?: "",
            membershipTier = n.str("MembershipTier") ?: "",
            membershipTierId = n.uuid("MembershipTierId"),
            loyaltyPointsBalance = n.dec("LoyaltyPointsBalance") ?: BigDecimal.ZERO,
            currentArBalance = n.dec("CurrentArBalance") ?: BigDecimal.ZERO,
            since = n.date("Since"),
            totalVisits = n.intOrNull("TotalVisits") ?: 0,
            lifetimeValue = n.dec("LifetimeValue") ?: BigDecimal.ZERO,
            lastPurchaseAt = n.odt("LastPurchaseAt"),
            icNumber = n.str("IcNumber"),
            passportNumber = n.str("PassportNumber"),
            nationalId = n.str("NationalId"),
            nationalIdType = n.str("NationalIdType"),
            dateOfBirth = n.date("DateOfBirth"),
            pdpaConsentGiven = n.bool("PdpaConsentGiven"),
            pdpaConsentTimestamp = n.odt("PdpaConsentTimestamp"),
            isDiscontinued = n.bool("IsDiscontinued"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    // ------------------------------------------------------------------------------- Coupon

    fun encodeCoupon(c: Coupon): String = mapper.run {
        // Unlike InsurancePanel and Customer, no sync metadata is written here, and decodeCoupon
        // reads none.
        val node = createObjectNode()
        node.put("CouponId", c.couponId.toString())
        node.put("Name", c.name)
        node.put("Code", c.code)
        node.putDate("ValidFrom", c.validFrom)
        node.putDate("ValidUntil", c.validUntil)
        node.putGuidArray("Stores", c.stores)
        node.putDailyLimits("CouponDailyLimits", c.couponDailyLimits)
        // This writes an explicit JSON null instead of dropping the key, so a coupon with no usage
        // limit still carries MaxUsageLimit. Decoding reads it back through intOrNull.
        if (c.maxUsageLimit == null) node.putNull("MaxUsageLimit") else node.put("MaxUsageLimit", c.maxUsageLimit)
        node.put("IsDiscontinued", c.isDiscontinued)
        node.putDec("Percentage", c.percentage)
        node.putDec("Value", c.value)
        node.put("AttachToReceipt", c.attachToReceipt)
        node.put("AttachToProduct", c.attachToProduct)
        node.put("ShowWithoutCode", c.showWithoutCode)
        node.putDec("MinReceiptAmount", c.minReceiptAmount)
        node.putDec("MaxProductQuantity", c.maxProductQuantity)
        node.putGuidArray("Products", c.products)
        node.putStrArray("ProductCategories", c.productCategories)
        node.putGuidArray("Customers", c.customers)
        node.putStrArray("CustomerTiers", c.customerTiers)
        node.putStrArray("CustomerCategories", c.customerCategories)
        writeValueAsString(node)
    }

    @Throws(JsonProcessingException::class)
    fun decodeCoupon(json: String): Coupon = mapper.run {
        val n = readTree(json)
        // When ValidFrom is absent it falls back to JSON_EPOCH_DATE rather than null, while
        // ValidUntil stays null.
        Coupon(
            couponId = n.uuid("CouponId") ?: error("Coupon.CouponId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            validFrom = n.date("ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = n.date("ValidUntil"),
            stores = n.guidList("Stores"),
            couponDailyLimits = n.dailyLimits("CouponDailyLimits"),
            maxUsageLimit = n.intOrNull("MaxUsageLimit"),
            isDiscontinued = n.bool("IsDiscontinued"),
            percentage = n.dec("Percentage"),
            value = n.dec("Value"),
            attachToReceipt = n.bool("AttachToReceipt"),
            attachToProduct = n.bool("AttachToProduct"),
            showWithoutCode = n.bool("ShowWithoutCode"),
            minReceiptAmount = n.dec("MinReceiptAmount"),
            maxProductQuantity = n.dec("MaxProductQuantity"),
            products = n.guidList("Products"),
            productCategories = n.strList("ProductCategories"),
            customers = n.guidList("Customers"),
            customerTiers = n.strList("CustomerTiers"),
            customerCategories = n.strList("CustomerCategories"),
        )
    }

    // ----------------------------------------------------------------------- ReturnPolicy

    fun encodeReturnPolicy(p: ReturnPolicy): String = mapper.run {
        val node = createObjectNode()
        node.put("ReturnPolicyId", p.returnPolicyId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        node.put("Description", p.description)
        node.putStrArray("IncludedCategories", p.includedCategories)
        node.putStrArray("ExcludedCategories", p.excludedCategories)
        node.putGuidArray("IncludedProducts", p.includedProducts)
        node.putGuidArray("ExcludedProducts", p.excludedProducts)
        // Reading the property into a local lets the null check smart-cast it before
        // encodeTimeSpan. Decoding hands n.str("AllowedElapse") to decodeTimeSpan, so a missing
        // key or a JSON null both reach it as null.
        val elapse = p.allowedElapse
        if (elapse == null) node.putNull("AllowedElapse") else node.put("AllowedElapse", encodeTimeSpan(elapse))
        node.putDec("Order", p.order)
        node.put("IsDiscontinued", p.isDiscontinued)
        node.put("IsDefault", p.isDefault)
        node.put("AllowCashReturn", p.allowCashReturn)
        node.put("AllowCardReturn", p.allowCardReturn)
        node.put("AllowLoyaltyPoints", p.allowLoyaltyPoints)
        node.put("AllowReplacement", p.allowReplacement)
        node.put("AllowOtherProductReplacement", p.allowOtherProductReplacement)
        node.putGuidArray("AllowedPaymentTypeIds", p.allowedPaymentTypeIds)
        node.put("RequireApproval", p.requireApproval)
        node.putDec("ApprovalThreshold", p.approvalThreshold)
        node.putDec("MaxRefundAmount", p.maxRefundAmount)
        writeValueAsString(node)
    }

    @Throws(JsonProcessingException::class)
    fun decodeReturnPolicy(json: String): ReturnPolicy = mapper.run {
        val n = readTree(json)
        // Description falls back to "" and Order to BigDecimal.ZERO. ApprovalThreshold,
        // MaxRefundAmount and AllowedElapse stay null when absent.
        ReturnPolicy(
            returnPolicyId = n.uuid("ReturnPolicyId") ?: error("ReturnPolicy.ReturnPolicyId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            description = n.str("Description") ?: "",
            includedCategories = n.strList("IncludedCategories"),
            excludedCategories = n.strList("ExcludedCategories"),
            includedProducts = n.guidList("IncludedProducts"),
            excludedProducts = n.guidList("ExcludedProducts"),
            allowedElapse = decodeTimeSpan(n.str("AllowedElapse")),
            order = n.dec("Order") ?: BigDecimal.ZERO,
            isDiscontinued = n.bool("IsDiscontinued"),
            isDefault = n.bool("IsDefault"),
            allowCashReturn = n.bool("AllowCashReturn"),
            allowCardReturn = n.bool("AllowCardReturn"),
            allowLoyaltyPoints = n.bool("AllowLoyaltyPoints"),
            allowReplacement = n.bool("AllowReplacement"),
            allowOtherProductReplacement = n.bool("AllowOtherProductReplacement"),
            allowedPaymentTypeIds = n.guidList("AllowedPaymentTypeIds"),
            requireApproval = n.bool("RequireApproval"),
            approvalThreshold = n.dec("ApprovalThreshold"),
            maxRefundAmount = n.dec("MaxRefundAmount"),
        )
    }

    // --------------------------------------------------------------------------- Promotion

    fun encodePromotion(p: Promotion): String = mapper.run {
        val node = createObjectNode()
        node.put("PromotionId", p.promotionId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        node.putDate("ValidFrom", p.validFrom)
        node.putDate("ValidUntil", p.validUntil)
        node.putGuidArray("Stores", p.stores)
        node.put("IsDiscontinued", p.isDiscontinued)
        node.putDec("Percentage", p.percentage)
        node.putDec("Value", p.value)
        node.put("AttachToReceipt", p.attachToReceipt)
        node.put("AttachToProduct", p.attachToProduct)
        node.putDec("MinReceiptAmount", p.minReceiptAmount)
        node.putGuidArray("Products", p.products)
        node.putStrArray("ProductCategories", p.productCategories)
        node.putGuidArray("Customers", p.customers)
        node.putStrArray("CustomerTiers", p.customerTiers)
        node.putStrArray("CustomerCategories", p.customerCategories)
        node.putPeriods("Periods", p.periods)
        node.putGiftRules("GiftRules", p.giftRules)
        node.putPromotionRules("Rules", p.rules)
        // The constant name is the wire value, so renaming a StackingMode constant changes what is
        // sent.
        node.put("StackingMode", p.stackingMode.name)
        node.put("Priority", p.priority)
        node.putGuidArray("ExcludedPromotionIds", p.excludedPromotionIds)
        // This follows the same explicit-null rule as Coupon.MaxUsageLimit, so the key is written
        // whether or not a limit is set.
        if (p.maxRedemptionsPerCustomer == null) node.putNull("MaxRedemptionsPerCustomer") else node.put("MaxRedemptionsPerCustomer", p.maxRedemptionsPerCustomer)
        node.putEnumArray("Channels", p.channels)
        node.putEnumArray("DeliveryModes", p.deliveryModes)
        writeValueAsString(node)
    }

}
