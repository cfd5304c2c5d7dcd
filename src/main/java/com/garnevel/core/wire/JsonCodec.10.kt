package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.garnevel.core.model.Catalog
import com.garnevel.core.model.DeliveryTask
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.MembershipTier
import com.garnevel.core.model.OrderRequestFulfillmentType
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.ProductCatalog
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Converts model records to and from JSON objects with PascalCase keys. Each encoder and decoder
 * pair must use the same key names, or a value written by one is dropped or replaced by a default
 * in the other.
 */
object JsonCodec {

    /**
     * Exposed as a plain static field so Java callers share the same mapper instance.
     */
    @JvmField
    val mapper: ObjectMapper = jacksonObjectMapper()

    // Add-on descriptions of an order line; a per-unit quantity above one is appended as " xN".
    private fun JsonNode.lineOptions(lineQuantity: BigDecimal): List<String> {
        // A missing or non-array AddOnItems yields an empty list. Items with a missing or blank
        // description are dropped.
        val items = field(this, "AddOnItems")?.takeIf { it.isArray } ?: return emptyList()
        return items.mapNotNull { item ->
            val description = str(item, "Description")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // An add-on without Quantity counts as one.
            var quantity = dec(item, "Quantity") ?: BigDecimal.ONE
            // Add-on quantities cover the whole line, so dividing by the line quantity gives the
            // per-unit count. For example, 6 across a line of 3 becomes 2.00 and shows " x2",
            // while 4 across 3 gives 1.33 and shows " x1.33". A zero or negative line quantity
            // skips the division.
            if (lineQuantity.signum() > 0) {
                quantity = quantity.divide(lineQuantity, 2, RoundingMode.HALF_UP)
            }
            // One per unit or less shows no suffix. A default Quantity of 1 on a line of 2 becomes
            // 0.50 and shows the bare description.
            if (quantity > BigDecimal.ONE) {
                description + " x" + quantity.stripTrailingZeros().toPlainString()
            } else {
                description
            }
        }
    }

    /**
     * Declared for Java callers, since readTree throws on malformed JSON.
     */
    @Throws(JsonProcessingException::class)
    fun decodeDeliveryTask(json: String): DeliveryTask {
        val node = mapper.readTree(json)
        // A missing DeliveryTaskId throws IllegalStateException, and other missing ids become
        // EMPTY_UUID. An unrecognized Status or FulfillmentType falls back to Pending or Pickup
        // rather than failing.
        return DeliveryTask(
            deliveryTaskId = checkNotNull(uuid(node, "DeliveryTaskId")) { "DeliveryTask.DeliveryTaskId missing" },
            orderRequestId = uuid(node, "OrderRequestId") ?: EMPTY_UUID,
            storeId = uuid(node, "StoreId") ?: EMPTY_UUID,
            status = str(node, "Status")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() }
                ?: OrderRequestStatus.Pending,
            fulfillmentType = str(node, "FulfillmentType")
                ?.let { runCatching { OrderRequestFulfillmentType.valueOf(it) }.getOrNull() }
                ?: OrderRequestFulfillmentType.Pickup,
            riderId = uuid(node, "RiderId"),
            riderName = str(node, "RiderName"),
            riderPhone = str(node, "RiderPhone"),
            codAmount = dec(node, "CodAmount") ?: BigDecimal.ZERO,
            codCollected = bool(node, "CodCollected"),
            paymentMethod = str(node, "PaymentMethod"),
            assignedAt = odt(node, "AssignedAt"),
            dispatchedAt = odt(node, "DispatchedAt"),
            deliveredAt = odt(node, "DeliveredAt"),
        )
    }

    fun encodeCatalog(c: Catalog): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("CatalogId", c.catalogId.toString())
        // Writing this every time keeps false from being read back as the decoder's default of
        // true.
        node.put("AllowUnlisted", c.allowUnlisted)
        node.put("Name", c.name)
        node.put("Code", c.code)
        node.put("IsDiscontinued", c.isDiscontinued)
        putDate(node, "ValidFrom", c.validFrom)
        putDate(node, "ValidUntil", c.validUntil)
        putGuidArray(node, "Stores", c.stores)
        putPeriods(node, "Periods", c.periods)
        putSync(node, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    fun decodeCatalog(json: String): Catalog {
        val node = mapper.readTree(json)
        // Unlike decodeDeliveryTask, an unknown SyncStatus or LastSyncDirection name makes valueOf
        // throw IllegalArgumentException. AllowUnlisted defaults to true when absent, and a
        // missing ValidFrom becomes JSON_EPOCH_DATE while ValidUntil stays null.
        return Catalog(
            catalogId = checkNotNull(uuid(node, "CatalogId")) { "Catalog.CatalogId missing" },
            name = str(node, "Name") ?: "",
            code = str(node, "Code") ?: "",
            isDiscontinued = bool(node, "IsDiscontinued"),
            validFrom = date(node, "ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = date(node, "ValidUntil"),
            stores = guidList(node, "Stores"),
            periods = periods(node, "Periods"),
            allowUnlisted = boolOrNull(node, "AllowUnlisted") ?: true,
            syncStatus = str(node, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(node, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(node, "DrainedTimestamp"),
            lastSyncError = str(node, "LastSyncError"),
        )
    }

    fun encodeProductCatalog(p: ProductCatalog): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("ProductCatalogId", p.productCatalogId.toString())
        node.put("CatalogId", p.catalogId.toString())
        node.put("ProductId", p.productId.toString())
        putDec(node, "Selling", p.selling)
        node.put("Code", p.code)
        node.put("IsDiscontinued", p.isDiscontinued)
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    fun decodeProductCatalog(json: String): ProductCatalog {
        val node = mapper.readTree(json)
        // Selling stays null when absent here, whereas decodePrice reads a missing Selling as
        // zero.
        return ProductCatalog(
            productCatalogId = checkNotNull(uuid(node, "ProductCatalogId")) {
                "ProductCatalog.ProductCatalogId missing"
            },
            catalogId = uuid(node, "CatalogId") ?: EMPTY_UUID,
            productId = uuid(node, "ProductId") ?: EMPTY_UUID,
            selling = dec(node, "Selling"),
            code = str(node, "Code") ?: "",
            isDiscontinued = bool(node, "IsDiscontinued"),
            syncStatus = str(node, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(node, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(node, "DrainedTimestamp"),
            lastSyncError = str(node, "LastSyncError"),
        )
    }

    fun encodePricingTier(t: PricingTier): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("PricingTierId", t.pricingTierId.toString())
        node.put("Name", t.name)
        node.put("Code", t.code)
        node.put("IsDiscontinued", t.isDiscontinued)
        putDate(node, "ValidFrom", t.validFrom)
        putDate(node, "ValidUntil", t.validUntil)
        putStrArray(node, "CustomerTiers", t.customerTiers)
        putGuidArray(node, "Stores", t.stores)
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    fun decodePricingTier(json: String): PricingTier {
        val node = mapper.readTree(json)
        return PricingTier(
            pricingTierId = checkNotNull(uuid(node, "PricingTierId")) { "PricingTier.PricingTierId missing" },
            name = str(node, "Name") ?: "",
            code = str(node, "Code") ?: "",
            isDiscontinued = bool(node, "IsDiscontinued"),
            validFrom = date(node, "ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = date(node, "ValidUntil"),
            customerTiers = strList(node, "CustomerTiers"),
            stores = guidList(node, "Stores"),
            syncStatus = str(node, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(node, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(node, "DrainedTimestamp"),
            lastSyncError = str(node, "LastSyncError"),
        )
    }

    fun encodePrice(p: Price): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("PriceId", p.priceId.toString())
        node.put("StoreId", p.storeId.toString())
        node.put("PricingTierId", p.pricingTierId.toString())
        node.put("ProductId", p.productId.toString())
        putDate(node, "ValidFrom", p.validFrom)
        putDate(node, "ValidUntil", p.validUntil)
        putDec(node, "Selling", p.selling)
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * A missing PriceId throws IllegalStateException, and missing store, tier and product ids
     * decode to EMPTY_UUID rather than null.
     */
    fun decodePrice(json: String): Price {
        val node = mapper.readTree(json)
        return Price(
            priceId = checkNotNull(uuid(node, "PriceId")) { "Price.PriceId missing" },
            storeId = uuid(node, "StoreId") ?: EMPTY_UUID,
            pricingTierId = uuid(node, "PricingTierId") ?: EMPTY_UUID,
            productId = uuid(node, "ProductId") ?: EMPTY_UUID,
            validFrom = date(node, "ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = date(node, "ValidUntil"),
            selling = dec(node, "Selling") ?: BigDecimal.ZERO,
            syncStatus = str(node, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(node, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(node, "DrainedTimestamp"),
            lastSyncError = str(node, "LastSyncError"),
        )
    }

    fun encodeMembershipTier(t: MembershipTier): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("MembershipTierId", t.membershipTierId.toString())
        node.put("Code", t.code)
        node.put("Name", t.name)
        putDec(node, "DiscountPercentage", t.discountPercentage)
        putDec(node, "PointsMultiplier", t.pointsMultiplier)
        node.put("IsDiscontinued", t.isDiscontinued)
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    fun decodeMembershipTier(json: String): MembershipTier {
        val node = mapper.readTree(json)
        // A missing PointsMultiplier reads as one and a missing DiscountPercentage as zero.
        return MembershipTier(
            membershipTierId = checkNotNull(uuid(node, "MembershipTierId")) {
                "MembershipTier.MembershipTierId missing"
            },
            code = str(node, "Code") ?: "",
            name = str(node, "Name") ?: "",
            discountPercentage = dec(node, "DiscountPercentage") ?: BigDecimal.ZERO,
            pointsMultiplier = dec(node, "PointsMultiplier") ?: BigDecimal.ONE,
            isDiscontinued = bool(node, "IsDiscontinued"),
            syncStatus = str(node, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(node, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(node, "DrainedTimestamp"),
            lastSyncError = str(node, "LastSyncError"),
        )
    }
}
