package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.InventoryTrackingMode
import com.garnevel.core.model.PassThroughKind
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.ProductAddOnGroup
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.StallItemKind
import com.garnevel.core.model.StallSellMode
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.UomType
import com.garnevel.core.model.WeightUom
import java.math.BigDecimal

object JsonCodec {

    /** Jackson mapper for the wire format:
     *   - [DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS] — every float becomes BigDecimal so wire decimals
     *     never lose precision through a Double round-trip.
     *   - [JsonNodeFactory.withExactBigDecimals] — keeps trailing zeros as the wire
     *     sent them.
     */
    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .nodeFactory(JsonNodeFactory.withExactBigDecimals(true))
        .build()

    // ── scalar helpers ──────────────────────────────────────────────────

    /**
     * JSON-encode one string as a JSON string literal (with quotes and
     * escapes).
     */
    @Throws(JsonProcessingException::class)
    fun quoteString(value: String): String = mapper.writeValueAsString(value)

    // ── bodies-array wrapper ────────────────────────────────────────────

    fun encodeBodies(bodies: List<String>): String =
        mapper.writeValueAsString(mapper.createArrayNode().apply {
            // Each body is added as a JSON string element, not parsed, so decodeBodies returns the
            // same text.
            bodies.forEach { add(it) }
        })

    /** Tolerant decoder: returns an empty list when [raw] is not a JSON array. */
    fun decodeBodies(raw: String): List<String> {
        // Malformed input yields an empty list here instead of an exception, unlike decodeProduct.
        val root = runCatching { mapper.readTree(raw) }.getOrNull() ?: return emptyList()
        val arr = root.takeIf { it.isArray } ?: return emptyList()
        // Elements are not checked to be strings; asText turns numbers and booleans into their
        // text form.
        return arr.map { it.asText() }
    }

    // ── Product ─────────────────────────────────────────────────────────

    fun encodeProduct(p: Product): String {
        val n = mapper.createObjectNode()
        n.put("ProductId", p.productId.toString())
        n.put("Name", p.name)
        n.put("Code", p.code)
        n.putStr("Sku", p.sku)
        n.putStr("Description", p.description)
        n.put("IsDiscontinued", p.isDiscontinued)
        // Enum names are written exactly as declared, because decoding uses case-sensitive
        // valueOf.
        n.put("Type", p.type.name)
        n.putStr("AccountingClass", p.accountingClass?.name)
        n.putStr("PassThroughKind", p.passThroughKind?.name)
        n.putStr("Brand", p.brand)
        n.putStr("Category", p.category)
        n.putStr("SubCategory", p.subCategory)
        n.putStr("KitchenType", p.kitchenType)
        n.putStr("ImageStoreId", p.imageStoreId)
        n.putStr("Color", p.color)
        n.putDec("Selling", p.selling)
        n.putDec("Buying", p.buying)
        n.putGuid("TaxId", p.taxId)
        // Decoding defaults a missing TrackInventory to true, unlike the other booleans.
        n.put("TrackInventory", p.trackInventory)
        n.put("IsTillControlled", p.isTillControlled)
        n.put("UomType", p.uomType.name)
        n.putStr("WeightUom", p.weightUom?.name)
        n.put("IsMarketPrice", p.isMarketPrice)
        n.put("PriceAfterTax", p.priceAfterTax)
        n.putJewelleryProduct("Jewellery", p.jewellery)
        n.put("TrackingMode", p.trackingMode.name)
        n.putDec("LowStockLevel", p.lowStockLevel)
        n.putDec("HighStockLevel", p.highStockLevel)
        n.putDec("ReorderQuantity", p.reorderQuantity)
        n.putProductVariances("Variances", p.variances)
        n.putAddOnItemOptions("AddOns", p.addOns)
        // Always written as an array, even when empty. Decoding treats a non-array value as no
        // groups.
        n.putArray("AddOnGroups").apply {
            p.addOnGroups.forEach { g ->
                addObject().apply {
                    put("Name", g.name)
                    // On decode, a missing MaxChoices becomes 1, while MinChoices and SortOrder
                    // become 0.
                    put("MinChoices", g.minChoices)
                    put("MaxChoices", g.maxChoices)
                    put("SortOrder", g.sortOrder)
                }
            }
        }
        n.putSalesChannelPrices("ChannelPrices", p.channelPrices)
        n.putPortionPresets("PortionPresets", p.portionPresets)
        n.putAlternateBarcodes("AlternateBarcodes", p.alternateBarcodes)
        n.putGuid("DefaultSupplierId", p.defaultSupplierId)
        n.putStr("DefaultSupplierName", p.defaultSupplierName)
        n.put("IsConsignment", p.isConsignment)
        // Omitted when false.
        if (p.isLeftOutOfCount) n.put("IsLeftOutOfCount", true)
        n.putGuid("ConsignmentSupplierId", p.consignmentSupplierId)

        // Stall fields.
        n.put("StallItemKind", p.stallItemKind.name)
        n.put("StallSellMode", p.stallSellMode.name)
        n.putStr("StallCountUnit", p.stallCountUnit)
        n.putStr("StallPortionUnit", p.stallPortionUnit)
        // Decoding turns a zero or negative value into 1, so such values do not round-trip.
        n.putDec("StallPortionsPerUnit", p.stallPortionsPerUnit)
        n.putStallRecipe("StallRecipe", p.stallRecipe)

        // Always emitted explicitly.
        n.put("CanSell", p.canSell)

        // null and zero are distinct on the wire.
        if (p.tileOrder == null) n.putNull("TileOrder") else n.put("TileOrder", p.tileOrder)

        // BundleDefinition is omitted entirely when not a bundle.
        p.bundleDefinition?.let { n.putBundleDefinition("BundleDefinition", it) }

        // Drug / pharmacy fields.
        n.putEnumName("DrugCategory", p.drugCategory)
        n.put("RequiresPharmacist", p.requiresPharmacist)
        n.put("RequiresPatientId", p.requiresPatientId)
        n.put("IsControlledSubstance", p.isControlledSubstance)
        // An explicit null is written rather than omitting the key, matching the TileOrder
        // handling.
        if (p.maxQuantityPerTransaction == null) {
            n.putNull("MaxQuantityPerTransaction")
        } else {
            n.put("MaxQuantityPerTransaction", p.maxQuantityPerTransaction)
        }
        // ObjectNode.put with a null String writes an explicit JSON null, so these keys are always
        // present.
        n.put("ActiveIngredient", p.activeIngredient)
        n.put("PregnancyCategory", p.pregnancyCategory)
        n.put("GenericName", p.genericName)
        n.put("Strength", p.strength)
        n.put("DosageForm", p.dosageForm)
        n.put("ThaiDrugName", p.thaiDrugName)
        n.put("MalayDrugName", p.malayDrugName)

        // Decoding reads SyncStatus and LastSyncDirection with defaults Synced and None when
        // absent.
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    fun decodeProduct(json: String): Product {
        // Malformed JSON throws here; there is no fallback.
        val n = mapper.readTree(json)
        // Type is read first because the CanSell default below depends on it. A missing Type
        // becomes InventoryGoods, but an unknown name makes valueOf throw.
        val type = n.str("Type")?.let { ProductType.valueOf(it) } ?: ProductType.InventoryGoods
        // ProductId is the only required field; without it decoding fails with
        // IllegalStateException.
        val productId = n.uuid("ProductId")
            ?: error("Product.ProductId missing")
        val codeRaw = n.str("Code") ?: ""
        // Absent CanSell defaults to true for every type except RawMaterial.
        val canSell = n.boolOrNull("CanSell") ?: (type != ProductType.RawMaterial)
        // Enum strictness differs per field. UomType, TrackingMode, SyncStatus and
        // LastSyncDirection use exact valueOf and throw on unknown names. AccountingClass,
        // PassThroughKind and WeightUom match ignoring case and become null when unknown. A
        // StallPortionsPerUnit that is missing, zero or negative (e.g. 0 or -2) decodes as 1.
        return Product(
            productId = productId,
            name = n.str("Name") ?: "",
            code = codeRaw,
            sku = n.str("Sku"),
            description = n.str("Description"),
            isDiscontinued = n.bool("IsDiscontinued"),
            type = type,
            accountingClass = n.str("AccountingClass")
                ?.let { v -> ProductAccountingClass.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } },
            passThroughKind = n.str("PassThroughKind")
                ?.let { v -> PassThroughKind.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } },
            brand = n.str("Brand"),
            category = n.str("Category"),
            subCategory = n.str("SubCategory"),
            kitchenType = n.str("KitchenType"),
            imageStoreId = n.str("ImageStoreId"),
            color = n.str("Color"),
            selling = n.dec("Selling") ?: BigDecimal.ZERO,
            buying = n.dec("Buying") ?: BigDecimal.ZERO,
            taxId = n.uuid("TaxId"),
            trackInventory = n.bool("TrackInventory", default = true),
            isTillControlled = n.bool("IsTillControlled"),
            uomType = n.str("UomType")?.let { UomType.valueOf(it) } ?: UomType.None,
            weightUom = n.str("WeightUom")
                ?.let { v -> WeightUom.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } },
            isMarketPrice = n.bool("IsMarketPrice"),
            priceAfterTax = n.bool("PriceAfterTax"),
            jewellery = readJewelleryProduct(n.field("Jewellery")),
            trackingMode = n.str("TrackingMode")?.let { InventoryTrackingMode.valueOf(it) } ?: InventoryTrackingMode.None,
            lowStockLevel = n.dec("LowStockLevel"),
            highStockLevel = n.dec("HighStockLevel"),
            reorderQuantity = n.dec("ReorderQuantity"),
            variances = n.productVariances("Variances"),
            addOns = n.addOnItemOptions("AddOns"),
            addOnGroups = n.field("AddOnGroups")?.takeIf { it.isArray }?.map { g ->
                ProductAddOnGroup(
                    name = g.str("Name") ?: "",
                    minChoices = g.intOrNull("MinChoices") ?: 0,
                    maxChoices = g.intOrNull("MaxChoices") ?: 1,
                    sortOrder = g.intOrNull("SortOrder") ?: 0,
                )
            }.orEmpty(),
            channelPrices = n.salesChannelPrices("ChannelPrices"),
            portionPresets = n.portionPresets("PortionPresets"),
            alternateBarcodes = n.alternateBarcodes("AlternateBarcodes"),
            defaultSupplierId = n.uuid("DefaultSupplierId"),
            defaultSupplierName = n.str("DefaultSupplierName"),
            isConsignment = n.bool("IsConsignment"),
            consignmentSupplierId = n.uuid("ConsignmentSupplierId"),
            isLeftOutOfCount = n.bool("IsLeftOutOfCount"),
            // Stall fields; unknown kind or mode names fall back to the defaults.
            stallItemKind = n.str("StallItemKind")?.let { runCatching { StallItemKind.valueOf(it) }.getOrNull() } ?: StallItemKind.Sold,
            stallSellMode = n.str("StallSellMode")?.let { runCatching { StallSellMode.valueOf(it) }.getOrNull() } ?: StallSellMode.Packed,
            stallCountUnit = n.str("StallCountUnit"),
            stallPortionUnit = n.str("StallPortionUnit"),
            stallPortionsPerUnit = n.dec("StallPortionsPerUnit")?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE,
            stallRecipe = n.stallRecipe("StallRecipe"),
            canSell = canSell,
            tileOrder = n.intOrNull("TileOrder"),

            bundleDefinition = n.bundleDefinition("BundleDefinition"),
            // Drug / pharmacy fields; an unknown DrugCategory decodes as null.
            drugCategory = n.str("DrugCategory")?.let { runCatching { DrugCategory.valueOf(it) }.getOrNull() },
            requiresPharmacist = n.bool("RequiresPharmacist"),
            requiresPatientId = n.bool("RequiresPatientId"),
            isControlledSubstance = n.bool("IsControlledSubstance"),
            maxQuantityPerTransaction = n.intOrNull("MaxQuantityPerTransaction"),
            activeIngredient = n.str("ActiveIngredient"),
            pregnancyCategory = n.str("PregnancyCategory"),
            genericName = n.str("GenericName"),
            strength = n.str("Strength"),
            dosageForm = n.str("DosageForm"),
            thaiDrugName = n.str("ThaiDrugName"),
            malayDrugName = n.str("MalayDrugName"),

            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }
}
