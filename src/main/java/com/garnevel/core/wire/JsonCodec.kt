/*
 * Converts the point-of-sale records of com.garnevel.core.model into JSON text and back. Each
 * record type has one hand-written encode function and one decode function, all gathered in the
 * JsonCodec object. An encoder fills a fresh ObjectNode from the shared mapper key by key and then
 * serialises it with writeValueAsString. A decoder parses with readTree and reads each key through
 * the tolerant top-level readers (str, dec, uuid, date, odt, bool, intOrNull), which treat an
 * absent key and a JSON null alike. Nested lists and objects go through paired put and read
 * helpers, and most records end with the four sync keys written by putSync. Missing values fall
 * back to per-field defaults such as EMPTY_UUID, zero, JSON_EPOCH_DATE or JSON_EPOCH_TIME, while
 * an exact enum valueOf, a malformed UUID or a malformed date string still throws.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.*
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.AddOnItemOption
import com.garnevel.core.model.AdditionalCharge
import com.garnevel.core.model.Address
import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.AppointmentDepositKind
import com.garnevel.core.model.AppointmentPolicy
import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.BatchStatus
import com.garnevel.core.model.BuffetGuestCategory
import com.garnevel.core.model.BuffetHoliday
import com.garnevel.core.model.BuffetPackage
import com.garnevel.core.model.BuffetPricingRule
import com.garnevel.core.model.BundleDefinition
import com.garnevel.core.model.BundleSlot
import com.garnevel.core.model.BundleSlotOption
import com.garnevel.core.model.CashDenomination
import com.garnevel.core.model.CashVarianceRule
import com.garnevel.core.model.Catalog
import com.garnevel.core.model.Category
import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.model.ClinicalAlertType
import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRole
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.CommissionStatus
import com.garnevel.core.model.ComplianceLog
import com.garnevel.core.model.CostBasis
import com.garnevel.core.model.Coupon
import com.garnevel.core.model.CouponDailyLimit
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.Customer
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.DeliveryTask
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.DrugInteraction
import com.garnevel.core.model.DrugLabel
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.FnbServiceMode
import com.garnevel.core.model.GiftCollectionStatus
import com.garnevel.core.model.GiftConditionType
import com.garnevel.core.model.GiftType
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.GoldBuyBackItem
import com.garnevel.core.model.GoldBuyBackPaymentMethod
import com.garnevel.core.model.GoldBuyBackStatus
import com.garnevel.core.model.GoldRate
import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.model.InventoryLot
import com.garnevel.core.model.InventoryTrackingMode
import com.garnevel.core.model.JewelleryLineDetail
import com.garnevel.core.model.JewelleryProductDetail
import com.garnevel.core.model.JobStatus
import com.garnevel.core.model.KhaiChange
import com.garnevel.core.model.KhaiGoodwill
import com.garnevel.core.model.KhaiRefund
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.KitchenOrderStatus
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyEarnRule
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.model.MakingChargeApproval
import com.garnevel.core.model.MakingChargeMode
import com.garnevel.core.model.MembershipTier
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestFulfillmentType
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.OrderStatusChange
import com.garnevel.core.model.PackageConflictResolution
import com.garnevel.core.model.PackageStatus
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.PackageWalletEntryKind
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PassThroughKind
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientConsent
import com.garnevel.core.model.PatientMedication
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentGatewayConfig
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterRole
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.ProductAddOnGroup
import com.garnevel.core.model.ProductAlternateBarcode
import com.garnevel.core.model.ProductCatalog
import com.garnevel.core.model.ProductSetSlot
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.ProductVariance
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.PromotionGiftRule
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.model.PromotionRule
import com.garnevel.core.model.PromotionRuleType
import com.garnevel.core.model.PromotionStackingMode
import com.garnevel.core.model.QuantityBreakStep
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.model.QueueTicketStatus
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.RewardOption
import com.garnevel.core.model.RewardType
import com.garnevel.core.model.SalesChannelPrice
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.ScheduleBreak
import com.garnevel.core.model.ScheduleType
import com.garnevel.core.model.SeatingOption
import com.garnevel.core.model.SeatingOptionKind
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.model.ServiceInterval
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.ServicePromotionSnapshot
import com.garnevel.core.model.Setting
import com.garnevel.core.model.SettlementPaymentMethod
import com.garnevel.core.model.SettlementStatus
import com.garnevel.core.model.SpendAndGetGiftTier
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.StaffSchedule
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.StallDayEvent
import com.garnevel.core.model.StallDayExpense
import com.garnevel.core.model.StallDayItem
import com.garnevel.core.model.StallDayPayment
import com.garnevel.core.model.StallDayStatus
import com.garnevel.core.model.StallItemKind
import com.garnevel.core.model.StallItemSourceMode
import com.garnevel.core.model.StallRecipeLine
import com.garnevel.core.model.StallReviewStatus
import com.garnevel.core.model.StallSellMode
import com.garnevel.core.model.StallSupplierSettlement
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.Store
import com.garnevel.core.model.StoreBakerySettings
import com.garnevel.core.model.StorefrontConfig
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.Tax
import com.garnevel.core.model.TaxRateHistory
import com.garnevel.core.model.TaxRegistration
import com.garnevel.core.model.TaxScheme
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.TieredDiscountStep
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockMovementType
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.TillStockTransferItem
import com.garnevel.core.model.TillStockTransferStatus
import com.garnevel.core.model.TradeInTender
import com.garnevel.core.model.UomType
import com.garnevel.core.model.UpsellEvaluationMode
import com.garnevel.core.model.UpsellEvent
import com.garnevel.core.model.UpsellOutcome
import com.garnevel.core.model.UpsellPairing
import com.garnevel.core.model.UpsellSettings
import com.garnevel.core.model.UpsellSourceType
import com.garnevel.core.model.UpsellTriggerType
import com.garnevel.core.model.ValidityPeriod
import com.garnevel.core.model.Variance
import com.garnevel.core.model.VarianceOption
import com.garnevel.core.model.Vehicle
import com.garnevel.core.model.VehicleKind
import com.garnevel.core.model.WeightUom
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The only state the object holds is the configured mapper. Every function builds or reads its own
 * tree and keeps nothing between calls. The one thing that must be kept in step by hand is the key
 * spelling shared by each encoder and its decoder: a key written as "TaxId" and read as "TaxID"
 * silently decodes to the fallback value.
 */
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
            // Each body is added as a JSON string element, not parsed. A body that is itself a
            // JSON object therefore appears escaped inside the array, for example ["{\"A\":1}"].
            // decodeBodies reads it back with asText, which returns the same text.
            bodies.forEach { add(it) }
        })

    /** Tolerant decoder: returns an empty list when [raw] is not a JSON array. */
    fun decodeBodies(raw: String): List<String> {
        // runCatching swallows any parse failure, so malformed text such as "[1," gives an empty
        // list instead of an exception. Callers cannot tell bad input from an empty array.
        val root = runCatching { mapper.readTree(raw) }.getOrNull() ?: return emptyList()
        // A root that parses but is not an array, such as an object or a bare string, also yields
        // an empty list rather than one element.
        val arr = root.takeIf { it.isArray } ?: return emptyList()
        // asText returns the content of string elements unescaped and the textual form of numbers,
        // so ["a", 5] becomes ["a", "5"]. Object and array elements read as empty strings under
        // Jackson's asText.
        return arr.map { it.asText() }
    }

    // ── Product ─────────────────────────────────────────────────────────

    fun encodeProduct(p: Product): String {
        // Jackson's ObjectNode keeps insertion order, so the emitted keys follow the order of the
        // calls below. That makes the output stable for the same Product, although no decoder
        // relies on key order.
        val n = mapper.createObjectNode()
        // The id is non-null in the model, so it is written directly with toString. decodeProduct
        // rejects a missing ProductId with IllegalStateException, and a malformed one makes
        // UUID.fromString throw.
        n.put("ProductId", p.productId.toString())
        n.put("Name", p.name)
        n.put("Code", p.code)
        // putStr writes an explicit JSON null for a null Sku, and str reads that null back as
        // null, so the optional string round-trips unchanged. The same holds for the other putStr
        // keys below.
        n.putStr("Sku", p.sku)
        n.putStr("Description", p.description)
        n.put("IsDiscontinued", p.isDiscontinued)
        // Type goes out as the exact enum name. decodeProduct reads it with ProductType.valueOf,
        // so a name in another case throws IllegalArgumentException; only an absent key falls back
        // to InventoryGoods.
        n.put("Type", p.type.name)
        // Nullable enums are written by name or as JSON null. The decoder matches AccountingClass,
        // PassThroughKind and WeightUom case-insensitively and turns an unknown name into null
        // instead of throwing.
        n.putStr("AccountingClass", p.accountingClass?.name)
        n.putStr("PassThroughKind", p.passThroughKind?.name)
        n.putStr("Brand", p.brand)
        n.putStr("Category", p.category)
        n.putStr("SubCategory", p.subCategory)
        n.putStr("KitchenType", p.kitchenType)
        n.putStr("ImageStoreId", p.imageStoreId)
        n.putStr("Color", p.color)
        // Selling and Buying may be written as JSON null, but decodeProduct replaces a null or
        // absent value with BigDecimal.ZERO. A null price therefore comes back as zero, not null.
        n.putDec("Selling", p.selling)
        // The decimal is written with the exact scale it holds, because the mapper's node factory
        // keeps BigDecimals exact. For example, 12.50 stays 12.50 rather than 12.5.
        n.putDec("Buying", p.buying)
        n.putGuid("TaxId", p.taxId)
        // TrackInventory is always written. The decoder's default of true only applies when the
        // key is absent or null, so a stored false survives the round trip.
        n.put("TrackInventory", p.trackInventory)
        n.put("IsTillControlled", p.isTillControlled)
        // UomType and TrackingMode are non-null enums decoded with exact valueOf: an absent key
        // gives None, but a misspelt name throws.
        n.put("UomType", p.uomType.name)
        n.putStr("WeightUom", p.weightUom?.name)
        n.put("IsMarketPrice", p.isMarketPrice)
        n.put("PriceAfterTax", p.priceAfterTax)
        // The jewellery block is either an explicit JSON null or a nested object built by
        // putJewelleryProduct. readJewelleryProduct returns null for both absent and null, so the
        // two are not told apart on read.
        n.putJewelleryProduct("Jewellery", p.jewellery)
        // The decoder falls back to InventoryTrackingMode.None only when this key is missing; an
        // unknown name passed to valueOf throws.
        n.put("TrackingMode", p.trackingMode.name)
        // The three stock-level decimals stay nullable on both sides: a JSON null decodes back to
        // null, unlike Selling and Buying.
        n.putDec("LowStockLevel", p.lowStockLevel)
        n.putDec("HighStockLevel", p.highStockLevel)
        n.putDec("ReorderQuantity", p.reorderQuantity)
        // Each variance becomes an object with its options array and channel prices.
        // productVariances fills missing ids with EMPTY_UUID and missing option text with an empty
        // string.
        n.putProductVariances("Variances", p.variances)
        // Product add-on options use putAddOnItemOptions, which is not the same shape as the
        // AddOnItem lines on tickets written by putAddOns. The two must not be swapped.
        n.putAddOnItemOptions("AddOns", p.addOns)
        // Groups are written inline instead of through a helper. decodeProduct reads them back
        // with defaults of MinChoices 0, MaxChoices 1 and SortOrder 0 for keys that are missing or
        // not numeric.
        n.putArray("AddOnGroups").apply {
            p.addOnGroups.forEach { g ->
                addObject().apply {
                    // Name is non-null in the model; a group read without a Name gets an empty
                    // string.
                    put("Name", g.name)
                    put("MinChoices", g.minChoices)
                    put("MaxChoices", g.maxChoices)
                    put("SortOrder", g.sortOrder)
                }
            }
        }
        // Channel prices use the shared writer also used by variances and add-on options, so all
        // three carry the same SalesChannelPrice object shape.
        n.putSalesChannelPrices("ChannelPrices", p.channelPrices)
        // putPortionPresets is a private member function taking the target node, not an ObjectNode
        // extension, hence the different call form.
        putPortionPresets(n, "PortionPresets", p.portionPresets)
        // Barcodes are written as given, but the reader skips rows whose Barcode is absent or
        // blank after trimming. A product can therefore come back with fewer alternate barcodes
        // than it was encoded with.
        n.putAlternateBarcodes("AlternateBarcodes", p.alternateBarcodes)
        // DefaultSupplierId uses putGuid, so null is kept as JSON null and decodes back to null.
        n.putGuid("DefaultSupplierId", p.defaultSupplierId)
        n.putStr("DefaultSupplierName", p.defaultSupplierName)
        // IsConsignment is always written, whereas IsLeftOutOfCount below is written only when
        // true. Both decode to false when absent.
        n.put("IsConsignment", p.isConsignment)
        // Omitted when false.
        if (p.isLeftOutOfCount) n.put("IsLeftOutOfCount", true)
        // ConsignmentSupplierId is written as a GUID string or JSON null.
        n.putGuid("ConsignmentSupplierId", p.consignmentSupplierId)

        // Stall fields.
        n.put("StallItemKind", p.stallItemKind.name)
        // Stall kind and sell mode go out by enum name. The decoder wraps valueOf in runCatching,
        // so unknown names become Sold and Packed instead of failing the whole product.
        n.put("StallSellMode", p.stallSellMode.name)
        n.putStr("StallCountUnit", p.stallCountUnit)
        n.putStr("StallPortionUnit", p.stallPortionUnit)
        // The decoder accepts only a positive value here. Null, zero or a negative number all
        // become BigDecimal.ONE, so for example -2 reads back as 1.
        n.putDec("StallPortionsPerUnit", p.stallPortionsPerUnit)
        // Each recipe line carries ComponentProductId, ComponentName and Portions. A missing
        // component id reads back as EMPTY_UUID and missing portions as zero.
        n.putStallRecipe("StallRecipe", p.stallRecipe)

        // Always emitted explicitly.
        n.put("CanSell", p.canSell)

        // null and zero are distinct on the wire.
        if (p.tileOrder == null) n.putNull("TileOrder") else n.put("TileOrder", p.tileOrder)

        // BundleDefinition is omitted entirely when not a bundle.
        p.bundleDefinition?.let { n.putBundleDefinition("BundleDefinition", it) }

        // Drug / pharmacy fields.
        putEnumName(n, "DrugCategory", p.drugCategory)
        // The three pharmacy flags are always written and decode to false when absent.
        n.put("RequiresPharmacist", p.requiresPharmacist)
        n.put("RequiresPatientId", p.requiresPatientId)
        n.put("IsControlledSubstance", p.isControlledSubstance)
        // An explicit JSON null keeps the key present so readers can tell "no limit set" from a
        // zero limit. intOrNull returns null for it.
        if (p.maxQuantityPerTransaction == null) {
            n.putNull("MaxQuantityPerTransaction")
        } else {
            n.put("MaxQuantityPerTransaction", p.maxQuantityPerTransaction)
        }
        // Jackson's put with a null String stores a JSON null, so these plain put calls behave
        // like putStr for the nullable drug text fields.
        n.put("ActiveIngredient", p.activeIngredient)
        n.put("PregnancyCategory", p.pregnancyCategory)
        n.put("GenericName", p.genericName)
        n.put("Strength", p.strength)
        n.put("DosageForm", p.dosageForm)
        n.put("ThaiDrugName", p.thaiDrugName)
        n.put("MalayDrugName", p.malayDrugName)

        // putSync appends SyncStatus, LastSyncDirection, DrainedTimestamp and LastSyncError.
        // decodeProduct reads them back with exact valueOf for the two enums.
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        // The tree is serialised only here, so every key above must be set before this line for it
        // to appear in the output.
        return mapper.writeValueAsString(n)
    }

    /**
     * Builds a Product from the keys written by encodeProduct. Absent keys use field-level
     * defaults, and a missing or malformed ProductId throws.
     */
    fun decodeProduct(json: String): Product {
        // readTree throws JsonProcessingException for text that is not JSON. Nothing in this
        // function catches it.
        val n = mapper.readTree(json)
        // Type is decoded first because the CanSell default depends on it. For example, an absent
        // CanSell on a RawMaterial product gives false, on any other type true.
        val type = n.str("Type")?.let { ProductType.valueOf(it) } ?: ProductType.InventoryGoods
        // error throws IllegalStateException with the given message when the key is absent or JSON
        // null.
        val productId = n.uuid("ProductId")
            ?: error("Product.ProductId missing")
        // An absent Code becomes an empty string, so downstream code never sees a null product
        // code.
        val codeRaw = n.str("Code") ?: ""
        // Absent CanSell defaults to true for every type except RawMaterial.
        val canSell = n.boolOrNull("CanSell") ?: (type != ProductType.RawMaterial)
        // The constructor mixes strict and tolerant enum reads. Type, UomType, TrackingMode,
        // SyncStatus and LastSyncDirection use exact valueOf and throw on unknown names.
        // AccountingClass, PassThroughKind, WeightUom, the stall enums and DrugCategory fall back
        // to null or a default instead.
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

    /**
     * Jackson-backed JSON codec for the wire format. Each `encodeX` writes an
     * entity as a JSON object; each `decodeX` reads it back and fails when the
     * entity's id is missing.
     */
    // ─────────────────────────────────────────────────────────────────────
    // Active-product filter
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Decode a Product and return it only when the row is still active (not
     * discontinued and not trashed). Returns null otherwise.
     */
    @Throws(JsonProcessingException::class)
    fun decodeActiveProductOrNull(json: String): Product? {
        // The text is parsed here only to look at the two flags; decodeProduct then parses the
        // same text again for an active row.
        val n = mapper.readTree(json)
        // path returns a missing node when the key is absent, and asBoolean(false) turns that and
        // JSON null into false. A textual "true" also counts as true.
        val discontinued = n.path("IsDiscontinued").asBoolean(false)
        // IsTrashed is read only by this filter; decodeProduct maps no field from it.
        val trashed = n.path("IsTrashed").asBoolean(false)
        // A discontinued or trashed row returns null before decodeProduct runs. Such a row never
        // throws for a missing ProductId, while an active row without one still does.
        return if (discontinued || trashed) null else decodeProduct(json)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Variance
    // ─────────────────────────────────────────────────────────────────────

    fun encodeVariance(v: Variance): String {
        // Every Variance field is non-null, so plain put is used throughout and no explicit nulls
        // are written.
        val o = mapper.createObjectNode()
        o.put("VarianceId", v.varianceId.toString())
        o.put("Name", v.name)
        o.put("Code", v.code)
        o.put("IsDiscontinued", v.isDiscontinued)
        // decodeVariance reads SortOrder with intOrNull, so a textual "3" would not count as a
        // number and would fall back to 0.
        o.put("SortOrder", v.sortOrder)
        return mapper.writeValueAsString(o)
    }

    fun decodeVariance(json: String): Variance {
        // A Variance needs only its id; Name and Code fall back to empty strings and SortOrder to
        // 0.
        val n = mapper.readTree(json)
        return Variance(
            varianceId = n.uuid("VarianceId") ?: error("Variance.VarianceId missing"),
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            isDiscontinued = n.bool("IsDiscontinued"),
            sortOrder = n.intOrNull("SortOrder") ?: 0,
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // AddOn
    // ─────────────────────────────────────────────────────────────────────

    fun encodeAddOn(a: AddOn): String {
        // AddOn has no sync keys, unlike Product; only the catalogue fields and channel prices are
        // written.
        val o = mapper.createObjectNode()
        o.put("AddOnId", a.addOnId.toString())
        o.put("IsDiscontinued", a.isDiscontinued)
        o.put("Name", a.name)
        o.put("Code", a.code)
        // Selling is nullable here and decodeAddOn keeps a JSON null as null. This differs from
        // decodeProduct, which turns a null selling price into zero.
        o.putDec("Selling", a.selling)
        o.putStr("Description", a.description)
        o.putStr("TaxCode", a.taxCode)
        // TaxId may be written as JSON null, but decodeAddOn replaces a missing or null TaxId with
        // EMPTY_UUID.
        o.putGuid("TaxId", a.taxId)
        o.putSalesChannelPrices("ChannelPrices", a.channelPrices)
        return mapper.writeValueAsString(o)
    }

    fun decodeAddOn(json: String): AddOn {
        // A missing AddOnId throws IllegalStateException; every other key has a fallback.
        val n = mapper.readTree(json)
        return AddOn(
            addOnId = n.uuid("AddOnId") ?: error("AddOn.AddOnId missing"),
            isDiscontinued = n.bool("IsDiscontinued"),
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            selling = n.dec("Selling"),
            description = n.str("Description"),
            taxCode = n.str("TaxCode"),
            taxId = n.uuid("TaxId") ?: EMPTY_UUID,
            channelPrices = n.salesChannelPrices("ChannelPrices"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // DiningTable
    // ─────────────────────────────────────────────────────────────────────

    fun encodeDiningTable(t: DiningTable): String {
        // DiningTable carries no sync keys; StoreId may be JSON null and decodes to EMPTY_UUID.
        val o = mapper.createObjectNode()
        o.put("DiningTableId", t.diningTableId.toString())
        o.putGuid("StoreId", t.storeId)
        // No is the table's label as text; decodeDiningTable uses an empty string when it is
        // absent.
        o.put("No", t.no)
        o.putStr("Location", t.location)
        // Seating is written as JSON null when absent.
        if (t.seating == null) o.putNull("Seating") else o.put("Seating", t.seating)
        o.put("CanBeReserved", t.canBeReserved)
        // Type is free text, not an enum, so any value round-trips unchanged.
        o.putStr("Type", t.type)
        o.put("IsDiscontinued", t.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    fun decodeDiningTable(json: String): DiningTable {
        val n = mapper.readTree(json)
        // Seating decodes with intOrNull, which keeps the explicit JSON null written by the
        // encoder as null.
        return DiningTable(
            diningTableId = n.uuid("DiningTableId") ?: error("DiningTable.DiningTableId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            no = n.str("No").orEmpty(),
            location = n.str("Location"),
            seating = n.intOrNull("Seating"),
            canBeReserved = n.bool("CanBeReserved"),
            type = n.str("Type"),
            isDiscontinued = n.bool("IsDiscontinued"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // TableSession
    // ─────────────────────────────────────────────────────────────────────

    fun encodeTableSession(s: TableSession): String {
        // Scalars, a string array and two int maps go into one flat object. Both maps are written
        // as nested JSON objects keyed by name.
        val o = mapper.createObjectNode()
        o.put("TableSessionId", s.tableSessionId.toString())
        o.putGuid("DiningTableId", s.diningTableId)
        // Status uses exact valueOf on read; an absent key gives Available, an unknown name
        // throws.
        o.put("Status", s.status.name)
        o.putGuid("TicketId", s.ticketId)
        o.putGuid("TableReservationId", s.tableReservationId)
        o.putGuid("WaiterId", s.waiterId)
        o.putStr("WaiterName", s.waiterName)
        // Patrons is written as explicit null when unknown, so the key is always present.
        if (s.patrons == null) o.putNull("Patrons") else o.put("Patrons", s.patrons)
        // Timestamp may be JSON null here, but decodeTableSession substitutes JSON_EPOCH_TIME, so
        // a null timestamp does not come back as null.
        o.putOdt("Timestamp", s.timestamp)
        o.putStr("CallNo", s.callNo)
        o.putStr("Notes", s.notes)
        o.putGuid("TableGroupId", s.tableGroupId)
        // IsPrimaryTable has three states (null, true, false); boolOrNull on read keeps all three.
        if (s.isPrimaryTable == null) o.putNull("IsPrimaryTable") else o.put("IsPrimaryTable", s.isPrimaryTable)
        val guestTags = o.putArray("GuestTags")
        // Tags are written in list order. strList on read skips JSON null elements, so a list
        // never gains null entries.
        for (tag in s.guestTags) guestTags.add(tag)
        val equipment = o.putObject("Equipment")
        // Equipment becomes an object such as {"HighChair":2}. intMap on read turns any
        // non-numeric value to 0, so {"HighChair":"2"} reads as 0.
        for ((key, value) in s.equipment) equipment.put(key, value)
        o.putGuid("BuffetPackageId", s.buffetPackageId)
        // TimeLimitMinutes is explicit null when there is no limit and decodes back to null.
        if (s.timeLimitMinutes == null) o.putNull("TimeLimitMinutes") else o.put("TimeLimitMinutes", s.timeLimitMinutes)
        o.putOdt("SeatedAt", s.seatedAt)
        val guestCounts = o.putObject("GuestCounts")
        // GuestCounts follows the same name-to-count shape as Equipment and is read by the same
        // intMap helper.
        for ((key, value) in s.guestCounts) guestCounts.put(key, value)
        o.putOdt("OvertimeStartedAt", s.overtimeStartedAt)
        // OvertimeBlocksCharged is a non-null Int; the decoder uses 0 when it is missing.
        o.put("OvertimeBlocksCharged", s.overtimeBlocksCharged)
        return mapper.writeValueAsString(o)
    }

    fun decodeTableSession(json: String): TableSession {
        // The tree is read once and every field comes from it.
        val n = mapper.readTree(json)
        // Only TableSessionId is required; DiningTableId falls back to EMPTY_UUID and the maps and
        // lists to empty.
        return TableSession(
            tableSessionId = n.uuid("TableSessionId") ?: error("TableSession.TableSessionId missing"),
            diningTableId = n.uuid("DiningTableId") ?: EMPTY_UUID,
            status = n.str("Status")?.let { TableSessionStatus.valueOf(it) } ?: TableSessionStatus.Available,
            ticketId = n.uuid("TicketId"),
            tableReservationId = n.uuid("TableReservationId"),
            waiterId = n.uuid("WaiterId"),
            waiterName = n.str("WaiterName"),
            patrons = n.intOrNull("Patrons"),
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            callNo = n.str("CallNo"),
            notes = n.str("Notes"),
            tableGroupId = n.uuid("TableGroupId"),
            isPrimaryTable = n.boolOrNull("IsPrimaryTable"),
            guestTags = n.strList("GuestTags"),
            equipment = n.intMap("Equipment"),
            buffetPackageId = n.uuid("BuffetPackageId"),
            timeLimitMinutes = n.intOrNull("TimeLimitMinutes"),
            seatedAt = n.odt("SeatedAt"),
            guestCounts = n.intMap("GuestCounts"),
            overtimeStartedAt = n.odt("OvertimeStartedAt"),
            overtimeBlocksCharged = n.intOrNull("OvertimeBlocksCharged") ?: 0,
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // Kitchen
    // ─────────────────────────────────────────────────────────────────────

    fun encodeKitchen(k: Kitchen): String {
        // Kitchen records carry no sync keys; StoreId and PrinterDeviceId may be JSON null.
        val o = mapper.createObjectNode()
        o.put("KitchenId", k.kitchenId.toString())
        o.putGuid("StoreId", k.storeId)
        o.put("Name", k.name)
        o.put("Code", k.code)
        o.putStr("KitchenType", k.kitchenType)
        o.put("IsDiscontinued", k.isDiscontinued)
        // decodeKitchen keeps a null PrinterDeviceId as null, whereas a null StoreId becomes
        // EMPTY_UUID.
        o.putGuid("PrinterDeviceId", k.printerDeviceId)
        return mapper.writeValueAsString(o)
    }

    fun decodeKitchen(json: String): Kitchen {
        val n = mapper.readTree(json)
        // Name and Code fall back to empty strings; only KitchenId is required.
        return Kitchen(
            kitchenId = n.uuid("KitchenId") ?: error("Kitchen.KitchenId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            kitchenType = n.str("KitchenType"),
            isDiscontinued = n.bool("IsDiscontinued"),
            printerDeviceId = n.uuid("PrinterDeviceId"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // PrinterConfig
    // ─────────────────────────────────────────────────────────────────────

    fun encodePrinterConfig(p: PrinterConfig): String {
        // PrinterConfig is flat; the two enums and PaperSize go out by name.
        val o = mapper.createObjectNode()
        o.put("PrinterConfigId", p.printerConfigId.toString())
        o.putGuid("PosDeviceId", p.posDeviceId)
        o.putGuid("StoreId", p.storeId)
        o.put("Name", p.name)
        // Address is a non-null String; decodePrinterConfig uses an empty string when it is
        // missing.
        o.put("Address", p.address)
        // ConnectionType and Role decode with exact valueOf, so an unknown name throws; an absent
        // key gives Network and Receipt.
        o.put("ConnectionType", p.connectionType.name)
        o.put("Role", p.role.name)
        o.put("IsDefault", p.isDefault)
        o.put("IsEnabled", p.isEnabled)
        // decodePrinterConfig uses 42 characters per line when this key is absent or not a number.
        o.put("CharactersPerLine", p.charactersPerLine)
        // PaperSize decodes through enumOrFirst, a case-insensitive match where anything unknown
        // becomes Thermal80 instead of throwing.
        o.put("PaperSize", p.paperSize.name)
        return mapper.writeValueAsString(o)
    }

    fun decodePrinterConfig(json: String): PrinterConfig {
        val n = mapper.readTree(json)
        // PosDeviceId falls back to EMPTY_UUID, but StoreId stays nullable.
        return PrinterConfig(
            printerConfigId = n.uuid("PrinterConfigId") ?: error("PrinterConfig.PrinterConfigId missing"),
            posDeviceId = n.uuid("PosDeviceId") ?: EMPTY_UUID,
            storeId = n.uuid("StoreId"),
            name = n.str("Name").orEmpty(),
            address = n.str("Address").orEmpty(),
            connectionType = n.str("ConnectionType")?.let { PrinterConnectionType.valueOf(it) } ?: PrinterConnectionType.Network,
            role = n.str("Role")?.let { PrinterRole.valueOf(it) } ?: PrinterRole.Receipt,
            isDefault = n.bool("IsDefault"),
            isEnabled = n.bool("IsEnabled"),
            charactersPerLine = n.intOrNull("CharactersPerLine") ?: 42,
            paperSize = enumOrFirst(n.str("PaperSize"), PaperSize.entries, PaperSize.Thermal80),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // KitchenOrder
    // ─────────────────────────────────────────────────────────────────────

    fun encodeKitchenOrder(k: KitchenOrder): String {
        // KitchenOrder nests its items under "Items" through putKitchenOrderItems; the header keys
        // come first.
        val o = mapper.createObjectNode()
        o.put("KitchenOrderId", k.kitchenOrderId.toString())
        o.putGuid("KitchenId", k.kitchenId)
        o.putGuid("TicketId", k.ticketId)
        // TicketNo is non-null in the model; the decoder reads an absent value as an empty string.
        o.put("TicketNo", k.ticketNo)
        o.putStr("CallNo", k.callNo)
        o.putStr("TableNo", k.tableNo)
        o.putStr("WaiterName", k.waiterName)
        o.putStr("CustomerName", k.customerName)
        // Kind and ServiceMode are written by name; on read an unknown name falls back to Normal
        // and DineIn.
        o.put("Kind", k.kind.name)
        o.put("ServiceMode", k.serviceMode.name)
        // RelatedKitchenOrderId may be JSON null and decodes back to null.
        o.putGuid("RelatedKitchenOrderId", k.relatedKitchenOrderId)
        // Status and Priority use exact valueOf on read, so only Kind and ServiceMode tolerate
        // unknown names.
        o.put("Status", k.status.name)
        // Course is explicit null when unset and decodes with intOrNull.
        if (k.course == null) o.putNull("Course") else o.put("Course", k.course)
        o.put("Priority", k.priority.name)
        // SentAt may be written as JSON null, but the decoder substitutes JSON_EPOCH_TIME for it.
        o.putOdt("SentAt", k.sentAt)
        o.putOdt("AcceptedAt", k.acceptedAt)
        o.putOdt("CompletedAt", k.completedAt)
        o.putStr("Notes", k.notes)
        // Items are written last, after all header keys.
        putKitchenOrderItems(o, "Items", k.items)
        return mapper.writeValueAsString(o)
    }

    fun decodeKitchenOrder(json: String): KitchenOrder {
        // The decoder names its tree root but otherwise reads it the same way as the other
        // decoders.
        val root = mapper.readTree(json)
        return KitchenOrder(
            kitchenOrderId = root.uuid("KitchenOrderId") ?: error("KitchenOrder.KitchenOrderId missing"),
            kitchenId = root.uuid("KitchenId") ?: EMPTY_UUID,
            ticketId = root.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = root.str("TicketNo") ?: "",
            callNo = root.str("CallNo"),
            tableNo = root.str("TableNo"),
            waiterName = root.str("WaiterName"),
            customerName = root.str("CustomerName"),
            // Unknown kind / service mode names fall back to the defaults
            kind = root.str("Kind")?.let { raw ->
                runCatching { KitchenOrderKind.valueOf(raw) }.getOrNull() ?: KitchenOrderKind.Normal
            } ?: KitchenOrderKind.Normal,
            serviceMode = root.str("ServiceMode")?.let { raw ->
                runCatching { ServiceMode.valueOf(raw) }.getOrNull() ?: ServiceMode.DineIn
            } ?: ServiceMode.DineIn,
            relatedKitchenOrderId = root.uuid("RelatedKitchenOrderId"),
            status = root.str("Status")?.let { KitchenOrderStatus.valueOf(it) } ?: KitchenOrderStatus.New,
            course = root.intOrNull("Course"),
            priority = root.str("Priority")?.let { KitchenOrderPriority.valueOf(it) } ?: KitchenOrderPriority.Normal,
            sentAt = root.odt("SentAt") ?: JSON_EPOCH_TIME,
            acceptedAt = root.odt("AcceptedAt"),
            completedAt = root.odt("CompletedAt"),
            notes = root.str("Notes"),
            items = root.kitchenOrderItems("Items")
        )
    }

    /**
     * Writes one object per KitchenOrderItem in list order under the given key, replacing any
     * array already there.
     */
    private fun putKitchenOrderItems(target: ObjectNode, name: String, items: List<KitchenOrderItem>) {
        val arr = target.putArray(name)
        for (it in items) {
            val obj = arr.addObject()
            // LineItemId and ProductId are non-null and written with toString; the reader replaces
            // missing ids with EMPTY_UUID.
            obj.put("LineItemId", it.lineItemId.toString())
            obj.put("ProductId", it.productId.toString())
            obj.put("ProductName", it.productName)
            // Quantity may be JSON null; the reader turns null into zero.
            obj.putDec("Quantity", it.quantity)
            obj.putStr("Notes", it.notes)
            obj.put("IsCompleted", it.isCompleted)
            // Modifiers reuse the ticket add-on writer, so kitchen modifiers share the AddOnItem
            // shape read by addOns.
            obj.putAddOns("Modifiers", it.modifiers)
        }
    }

    /**
     * A missing, JSON null or non-array value gives an empty list, so a malformed Items key never
     * fails the order.
     */
    private fun JsonNode.kitchenOrderItems(name: String): List<KitchenOrderItem> {
        val array = field(name)?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return listOf()
        // Arguments are positional in KitchenOrderItem constructor order. Reordering them here
        // would swap fields of matching types without a compile error.
        return array.map { elem ->
            KitchenOrderItem(
                elem.uuid("LineItemId") ?: EMPTY_UUID,
                elem.uuid("ProductId") ?: EMPTY_UUID,
                elem.str("ProductName") ?: "",
                elem.dec("Quantity") ?: BigDecimal.ZERO,
                elem.str("Notes"),
                elem.bool("IsCompleted"),
                elem.addOns("Modifiers")
            )
        }
    }

    /**
     * Decodes a SeatingOption; only SeatingOptionId is required.
     */
    fun decodeSeatingOption(json: String): SeatingOption {
        val root = mapper.readTree(json)
        // Kind accepts the enum name in any case, then numeric text matched against each entry's
        // cs. A JSON number 2 reads as "2" through str and so matches the entry whose cs is 2;
        // anything else becomes Tag. Blank Icon and Description become null.
        return SeatingOption(
            seatingOptionId = root.uuid("SeatingOptionId") ?: error("SeatingOption.SeatingOptionId missing"),
            storeId = root.uuid("StoreId"),
            kind = root.str("Kind")?.let { raw ->
                SeatingOptionKind.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                    ?: raw.toIntOrNull()?.let { n -> SeatingOptionKind.entries.firstOrNull { it.cs == n } }
                    ?: SeatingOptionKind.Tag
            } ?: SeatingOptionKind.Tag,
            name = root.str("Name") ?: "",
            icon = root.str("Icon")?.takeIf { it.isNotBlank() },
            description = root.str("Description")?.takeIf { it.isNotBlank() },
            sortOrder = root.intOrNull("SortOrder") ?: 0,
            allowsQuantity = root.bool("AllowsQuantity"),
            isAlert = root.bool("IsAlert"),
            isDiscontinued = root.bool("IsDiscontinued")
        )
    }

    /**
     * Writes each preset as an object under name.
     */
    private fun putPortionPresets(target: ObjectNode, name: String, presets: List<PortionPreset>) {
        val arr = target.putArray(name)
        for (p in presets) {
            val obj = arr.addObject()
            obj.put("Label", p.label)
            // Multiplier is written as JSON null when null; the reader replaces null with ONE.
            obj.putDec("Multiplier", p.multiplier)
            obj.put("IsDefault", p.isDefault)
            obj.put("SortOrder", p.sortOrder)
            // ConsumptionMultiplier is omitted, not nulled, when absent. The reader gets null
            // either way.
            p.consumptionMultiplier?.let { obj.putDec("ConsumptionMultiplier", it) }
        }
    }

    /**
     * Absent, null or non-array input gives an empty list.
     */
    private fun JsonNode.portionPresets(name: String): List<PortionPreset> {
        val array = field(name)?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return listOf()
        // Missing Label becomes empty, Multiplier ONE, SortOrder 0; ConsumptionMultiplier stays
        // nullable.
        return array.map { elem ->
            PortionPreset(
                label = elem.str("Label") ?: "",
                multiplier = elem.dec("Multiplier") ?: BigDecimal.ONE,
                isDefault = elem.bool("IsDefault"),
                sortOrder = elem.intOrNull("SortOrder") ?: 0,
                consumptionMultiplier = elem.dec("ConsumptionMultiplier")
            )
        }
    }

    /**
     * Writes an object whose single key Slots holds the slot array. Each slot carries its options
     * in turn.
     */
    private fun ObjectNode.putBundleDefinition(name: String, d: BundleDefinition) {
        // putObject replaces any value already stored under the name, then the slots array is
        // created inside it.
        val slotsArr = putObject(name).putArray("Slots")
        for (slot in d.slots) {
            val slotObj = slotsArr.addObject()
            slotObj.put("Name", slot.name)
            slotObj.put("SortOrder", slot.sortOrder)
            slotObj.put("MinQuantity", slot.minQuantity)
            slotObj.put("MaxQuantity", slot.maxQuantity)
            slotObj.put("IsRequired", slot.isRequired)
            val optsArr = slotObj.putArray("Options")
            // Options keep list order; no sorting by SortOrder happens here or in the reader.
            for (opt in slot.options) {
                val optObj = optsArr.addObject()
                optObj.put("ProductId", opt.productId.toString())
                optObj.put("ProductName", opt.productName)
                optObj.put("ProductCode", opt.productCode)
                optObj.put("IsDefault", opt.isDefault)
                // PriceAdjustment may be JSON null; the reader turns null into zero.
                optObj.putDec("PriceAdjustment", opt.priceAdjustment)
            }
        }
    }

    /**
     * Returns null only when the key is missing or not an object, which is how a non-bundle
     * product decodes.
     */
    private fun JsonNode.bundleDefinition(name: String): BundleDefinition? {
        // A JSON null, a string or an array all count as "no bundle" and return null.
        val src = field(name)?.let { when {
            it.isObject -> it
            else -> null
        } } ?: return null
        // An object without a Slots array gives the default BundleDefinition, so {} decodes to a
        // non-null bundle while an absent key decodes to null.
        val slotsNode = src.field("Slots")?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return BundleDefinition()
        val slots = slotsNode.map { slotElem ->
            val optsNode = slotElem.field("Options")?.let { when {
                it.isArray -> it
                else -> null
            } }
            // A missing option ProductId becomes EMPTY_UUID, so such options stay in the list.
            val options = optsNode?.map { optElem ->
                BundleSlotOption(
                    productId = optElem.uuid("ProductId") ?: EMPTY_UUID,
                    productName = optElem.str("ProductName") ?: "",
                    productCode = optElem.str("ProductCode") ?: "",
                    priceAdjustment = optElem.dec("PriceAdjustment") ?: BigDecimal.ZERO,
                    isDefault = optElem.bool("IsDefault")
                )
            } ?: listOf()
            // Missing MinQuantity and MaxQuantity both default to 1, and IsRequired defaults to
            // true, so a bare slot object reads as a required single pick.
            BundleSlot(
                name = slotElem.str("Name") ?: "",
                sortOrder = slotElem.intOrNull("SortOrder") ?: 0,
                minQuantity = slotElem.intOrNull("MinQuantity") ?: 1,
                maxQuantity = slotElem.intOrNull("MaxQuantity") ?: 1,
                isRequired = slotElem.bool("IsRequired", true),
                options = options
            )
        }
        // Slots keep their array order.
        return BundleDefinition(slots)
    }

    /** Serialize an Employee to JSON. */
    fun encodeEmployee(e: Employee): String {
        // Employee carries discount and role permissions alongside identity fields; there are no
        // sync keys.
        val obj = mapper.createObjectNode()
        obj.put("EmployeeId", e.employeeId.toString())
        obj.putStr("No", e.no)
        obj.put("IsWaiter", e.isWaiter)
        obj.put("IsCashier", e.isCashier)
        obj.put("Name", e.name)
        // The PIN is written as a plain string value; the decoder uses an empty string when it is
        // absent.
        obj.put("Pin", e.pin)
        obj.put("IsDiscontinued", e.isDiscontinued)
        obj.put("IsSupervisor", e.isSupervisor)
        // StoreId may be JSON null and decodes to EMPTY_UUID.
        obj.putGuid("StoreId", e.storeId)
        obj.put("IsServiceProvider", e.isServiceProvider)
        obj.put("IsTechnician", e.isTechnician)
        val skillsArr = obj.putArray("ServiceSkills")
        // Skills are written in list order as plain strings.
        e.serviceSkills.forEach { skillsArr.add(it) }
        obj.put("IsPharmacist", e.isPharmacist)
        obj.put("PharmacistLicenseNo", e.pharmacistLicenseNo)
        obj.put("EnabledDiscount", e.enabledDiscount)
        // DiscountLimit and MaxDiscountPercentage are nullable decimals; Jackson stores a null
        // BigDecimal as JSON null.
        obj.put("DiscountLimit", e.discountLimit)
        obj.put("MaxDiscountPercentage", e.maxDiscountPercentage)
        // DiscountPeriodCount is written as an integer or null. decodeEmployee reads it as a
        // decimal and calls intValueExact, so a fractional value such as 1.5 throws
        // ArithmeticException.
        obj.put("DiscountPeriodCount", e.discountPeriodCount)
        // DiscountPeriodUnit decodes to "Day" when missing, so the period always has a unit.
        obj.put("DiscountPeriodUnit", e.discountPeriodUnit)
        obj.put("DiscountName", e.discountName)
        obj.put("CanEditMemberName", e.canEditMemberName)
        obj.put("IsAdministrator", e.isAdministrator)
        obj.put("IsBackoffice", e.isBackoffice)
        return mapper.writeValueAsString(obj)
    }

    // ---- Employee ----

    fun decodeEmployee(json: String): Employee {
        // Parses the full tree once; the constructor below reads each key from it.
        val n = mapper.readTree(json)
        // Only EmployeeId is required; names and PIN fall back to empty strings and flags to
        // false.
        return Employee(
            employeeId = n.uuid("EmployeeId") ?: error("Employee.EmployeeId missing"),
            no = n.str("No"),
            isWaiter = n.bool("IsWaiter"),
            isCashier = n.bool("IsCashier"),
            name = n.str("Name") ?: "",
            pin = n.str("Pin") ?: "",
            isDiscontinued = n.bool("IsDiscontinued"),
            isSupervisor = n.bool("IsSupervisor"),
            storeId = n.uuid("StoreId") ?: com.garnevel.core.model.EMPTY_UUID,
            // Absent flags decode to false.
            isServiceProvider = n.bool("IsServiceProvider"),
            isTechnician = n.bool("IsTechnician"),
            serviceSkills = n.strList("ServiceSkills"),
            // Pharmacist flag. Absent ⇒ false / null.
            isPharmacist = n.bool("IsPharmacist"),
            pharmacistLicenseNo = n.str("PharmacistLicenseNo"),
            // Discount & managerial permissions. Absent ⇒ false / null.
            // Decoders read the backend PascalCase keys.
            enabledDiscount = n.bool("EnabledDiscount"),
            discountLimit = n.dec("DiscountLimit"),
            maxDiscountPercentage = n.dec("MaxDiscountPercentage"),
            discountPeriodCount = n.dec("DiscountPeriodCount")?.intValueExact(),
            discountPeriodUnit = n.str("DiscountPeriodUnit") ?: "Day",
            discountName = n.str("DiscountName"),
            canEditMemberName = n.bool("CanEditMemberName"),
            isAdministrator = n.bool("IsAdministrator"),
            isBackoffice = n.bool("IsBackoffice"),
        )
    }

    // ---- Category / Setting ----

    fun encodeCategory(c: Category): String {
        // Nullable strings are stored with plain put, which Jackson turns into JSON null for a
        // null value.
        val n = mapper.createObjectNode()
        n.put("CategoryId", c.categoryId.toString())
        n.put("Name", c.name)
        // Description and the following display fields decode back to null when stored as JSON
        // null.
        n.put("Description", c.description)
        n.put("Color", c.color)
        n.put("ImageStoreId", c.imageStoreId)
        n.put("IconClass", c.iconClass)
        n.put("IsDiscontinued", c.isDiscontinued)
        n.put("KitchenType", c.kitchenType)
        // CostGroup goes out as its name ("Food"/"Drinks"/"OtherGoods");
        // a null value is written as JSON null.
        n.put("CostGroup", c.costGroup)
        // No sync keys are written for categories.
        return mapper.writeValueAsString(n)
    }

    fun decodeCategory(json: String): Category {
        val n = mapper.readTree(json)
        // `CostGroup` may arrive either as the enum name ("Food" / "Drinks" /
        // "OtherGoods") or as its numeric ordinal (0 / 1 / 2); both shapes are
        // accepted. Anything else (null, missing, unknown ordinal, blank text)
        // decodes to null = uncategorised.
        val costGroupNode = n.path("CostGroup")
        // Accepts text or an int ordinal. "Drinks" gives "Drinks"; 1 gives "Drinks"; "  " gives
        // null; 7 gives null; 1.0 is not an int node and also gives null. Any other text passes
        // through unchecked, so an unknown name such as "Snacks" is kept as-is.
        val costGroup: String? = when {
            // A text value is kept verbatim after only a blank check; no trimming or case fixing
            // is applied.
            costGroupNode.isTextual -> {
                val s = costGroupNode.asText()
                if (s.isBlank()) null else s
            }
            // isInt is true only for integer nodes in Int range, so a long or decimal node falls
            // to the final null branch.
            costGroupNode.isInt -> when (costGroupNode.asInt()) {
                0 -> "Food"
                1 -> "Drinks"
                2 -> "OtherGoods"
                else -> null
            }
            else -> null
        }
        // The decoded costGroup is passed in as a String, not an enum.
        return Category(
            categoryId = n.uuid("CategoryId") ?: error("Category.CategoryId missing"),
            name = n.str("Name") ?: "",
            description = n.str("Description"),
            color = n.str("Color"),
            imageStoreId = n.str("ImageStoreId"),
            iconClass = n.str("IconClass"),
            isDiscontinued = n.bool("IsDiscontinued"),
            kitchenType = n.str("KitchenType"),
            costGroup = costGroup,
        )
    }


    /**
     * Setting has only an id, a key and an optional value; Value stays null when missing.
     */
    fun decodeSetting(json: String): Setting {
        val n = mapper.readTree(json)
        // A missing SettingId throws; a missing Key becomes an empty string.
        return Setting(
            settingId = n.uuid("SettingId") ?: error("Setting.SettingId missing"),
            key = n.str("Key") ?: "",
            value = n.str("Value"),
        )
    }

    // ---- Cash Variance Rule ----

    /**
     * Decodes the Cash Variance Rule JSON blob.
     *
     *  - null / blank / unparseable input yields a default [CashVarianceRule];
     *  - accepts both the PascalCase keys (`EnableCashVariance` /
     *    `CashVarianceTolerance` / `BlindCashCount`) and a camelCase variant.
     *
     * A missing key falls back to `true` for the flags and to
     * [CashVarianceRule.DEFAULT_TOLERANCE] for the tolerance, so a partial blob
     * still yields a fully-populated rule.
     */
    fun decodeCashVarianceRule(json: String?): CashVarianceRule {
        // The parameter is copied to a local only so the null check below can narrow it.
        val raw = json
        // Null, empty or whitespace-only input returns the default rule without parsing.
        if (raw.isNullOrBlank()) return CashVarianceRule()
        // Malformed JSON is swallowed here too, returning the default rule instead of throwing.
        val n = runCatching { mapper.readTree(raw) }.getOrNull() ?: return CashVarianceRule()
        // The PascalCase key wins when both spellings exist. For example
        // {"EnableCashVariance":false,"enableCashVariance":true} gives false.
        val enable: Boolean = n.boolOrNull("EnableCashVariance") ?: n.boolOrNull("enableCashVariance") ?: true
        // A tolerance in either spelling is read as BigDecimal; both missing gives
        // CashVarianceRule.DEFAULT_TOLERANCE.
        val tolerance: BigDecimal = n.dec("CashVarianceTolerance") ?: n.dec("cashVarianceTolerance") ?: CashVarianceRule.DEFAULT_TOLERANCE
        // BlindCashCount follows the same PascalCase-then-camelCase order with true as fallback.
        val blind: Boolean = n.boolOrNull("BlindCashCount") ?: n.boolOrNull("blindCashCount") ?: true
        // The three decoded values map onto differently named constructor parameters: enabled,
        // tolerance, blindCount.
        return CashVarianceRule(
            enabled = enable,
            tolerance = tolerance,
            blindCount = blind,
        )
    }

    // ---- PaymentType ----

    fun encodePaymentType(p: PaymentType): String {
        // PaymentType writes its flat fields first, then a nested GatewayConfig object.
        val n = mapper.createObjectNode()
        n.put("PaymentTypeId", p.paymentTypeId.toString())
        n.put("Code", p.code)
        n.put("Name", p.name)
        n.put("IsDiscontinued", p.isDiscontinued)
        n.putStr("Color", p.color)
        n.putStr("ImageStoreId", p.imageStoreId)
        n.putStr("IconStoreId", p.iconStoreId)
        n.putStr("IconClass", p.iconClass)
        // AccountCode is non-null in the model; the decoder turns a missing value into an empty
        // string.
        n.put("AccountCode", p.accountCode)
        // PaymentChannel decodes tolerantly: an unknown name becomes Cash.
        n.put("PaymentChannel", p.paymentChannel.name)
        n.put("RequiresTerminal", p.requiresTerminal)
        n.put("IsAutoConfirm", p.isAutoConfirm)
        // Raw financing tag.
        n.putStr("FinancingKind", p.financingKind)
        // Managed dynamic-QR gateway config, emitted as a nested
        // `GatewayConfig` object.
        n.put("GatewayProvider", p.gatewayProvider)
        // The GatewayConfig object is always written, even for a default config. The decoder falls
        // back to PaymentGatewayConfig() only when the key is absent or null.
        val gc = n.putObject("GatewayConfig")
        gc.put("StaticQrText", p.gatewayConfig.staticQrText)
        gc.put("StaticQrImageStoreId", p.gatewayConfig.staticQrImageStoreId)
        // DynamicQrEnabled decodes to false when missing inside the nested object.
        gc.put("DynamicQrEnabled", p.gatewayConfig.dynamicQrEnabled)
        gc.put("AccountHolderName", p.gatewayConfig.accountHolderName)
        gc.put("CurrencyCode", p.gatewayConfig.currencyCode)
        // QrMode is trimmed on read and becomes an empty string when missing.
        gc.put("QrMode", p.gatewayConfig.qrMode)
        // The decoder accepts only numeric nodes here; a missing or textual value becomes 300.
        gc.put("QrExpirySeconds", p.gatewayConfig.qrExpirySeconds)
        // Same rule as QrExpirySeconds, with 3 as the fallback.
        gc.put("PollingIntervalSeconds", p.gatewayConfig.pollingIntervalSeconds)
        return mapper.writeValueAsString(n)
    }

    fun decodePaymentType(json: String): PaymentType {
        // The same tree feeds both the flat fields and the nested config.
        val n = mapper.readTree(json)
        // FinancingKind and GatewayProvider also accept camelCase keys, checked after the
        // PascalCase key. FinancingKind is trimmed and becomes null when empty.
        return PaymentType(
            paymentTypeId = n.uuid("PaymentTypeId") ?: error("PaymentType.PaymentTypeId missing"),
            code = n.str("Code") ?: "",
            name = n.str("Name") ?: "",
            isDiscontinued = n.bool("IsDiscontinued"),
            color = n.str("Color"),
            imageStoreId = n.str("ImageStoreId"),
            iconStoreId = n.str("IconStoreId"),
            iconClass = n.str("IconClass"),
            accountCode = n.str("AccountCode") ?: "",
            paymentChannel = n.str("PaymentChannel")?.let { runCatching { PaymentChannel.valueOf(it) }.getOrNull() } ?: PaymentChannel.Cash,
            requiresTerminal = n.bool("RequiresTerminal"),
            isAutoConfirm = n.bool("IsAutoConfirm"),
            // Raw financing tag. Blank/absent → null.
            financingKind = ((n.str("FinancingKind") ?: n.str("financingKind"))?.trim()).let { if (it.isNullOrEmpty()) null else it },
            // Managed dynamic-QR gateway config. Tolerates a missing
            // nested object by falling back to the default config.
            gatewayProvider = (n.str("GatewayProvider") ?: n.str("gatewayProvider"))?.trim().orEmpty(),
            gatewayConfig = n.get("GatewayConfig")?.takeIf { !it.isNull }?.let { g ->
                PaymentGatewayConfig(
                    staticQrText = g.str("StaticQrText").orEmpty(),
                    staticQrImageStoreId = g.str("StaticQrImageStoreId").orEmpty(),
                    dynamicQrEnabled = g.bool("DynamicQrEnabled"),
                    accountHolderName = g.str("AccountHolderName").orEmpty(),
                    currencyCode = g.str("CurrencyCode").orEmpty(),
                    qrMode = g.str("QrMode")?.trim().orEmpty(),
                    qrExpirySeconds = g.get("QrExpirySeconds")?.takeIf { it.isNumber }?.asInt() ?: 300,
                    pollingIntervalSeconds = g.get("PollingIntervalSeconds")?.takeIf { it.isNumber }?.asInt() ?: 3,
                )
            } ?: PaymentGatewayConfig(),
        )
    }

    // ---- PosDevice ----

    fun decodePosDevice(json: String): PosDevice {
        // PosDevice is decode-only in this object.
        val n = mapper.readTree(json)
        // Defaults: IdleLockMinutes 5, EnableQuickAddProduct true, buzzer cutoff 30 seconds and
        // lead 5 seconds. RetentionDays and DefaultStartFloat stay null when absent.
        return PosDevice(
            posDeviceId = n.uuid("PosDeviceId") ?: error("PosDevice.PosDeviceId missing"),
            storeId = n.uuid("StoreId") ?: com.garnevel.core.model.EMPTY_UUID,
            name = n.str("Name") ?: "",
            no = n.str("No") ?: "",
            serialNo = n.str("SerialNo"),
            idleLockMinutes = n.intOrNull("IdleLockMinutes") ?: 5,
            changeOverlaySeconds = n.intOrNull("ChangeOverlaySeconds"),
            enableQuickAddProduct = n.bool("EnableQuickAddProduct", default = true),
            allowCheckoutWithoutReceipt = n.bool("AllowCheckoutWithoutReceipt", default = false),
            allowPastDayReceiptLookup = n.bool("AllowPastDayReceiptLookup", default = false),
            // Stock control. Absent ⇒ off.
            enableTillStockControl = n.bool("EnableTillStockControl", default = false),
            defaultStartFloat = n.dec("DefaultStartFloat"),
            retentionDays = n.intOrNull("RetentionDays"),
            delayedCheckoutBuzzerEnabled = n.bool("DelayedCheckoutBuzzerEnabled", default = false),
            delayedCheckoutBuzzerCutoffSeconds = n.intOrNull("DelayedCheckoutBuzzerCutoffSeconds") ?: 30,
            delayedCheckoutBuzzerLeadSeconds = n.intOrNull("DelayedCheckoutBuzzerLeadSeconds") ?: 5,
        )
    }

    // ---- ReceiptDesign ----

    fun encodeReceiptDesign(design: ReceiptDesign): String {
        // ReceiptDesign writes every field with plain put, so nullable values appear as JSON null.
        val n = mapper.createObjectNode()
        n.put("ReceiptDesignId", design.receiptDesignId.toString())
        n.put("Name", design.name)
        n.put("Code", design.code)
        n.put("DefaultLanguage", design.defaultLanguage)
        // Size is the PaperSize name; the decoder reads an unknown name as Thermal80 through
        // runCatching.
        n.put("Size", design.size.name)
        // ReceiptTextSizeDots is a nullable int written as JSON null when unset.
        n.put("ReceiptTextSizeDots", design.receiptTextSizeDots)
        // Per-design characters-per-line override; null is written as JSON null,
        // so the key is always present.
        n.put("CharactersPerLineOverride", design.charactersPerLineOverride)
        // The long run of Show flags below is written in one block; the decoder reads them
        // positionally in its own order.
        n.put("IsDiscontinued", design.isDiscontinued)
        n.put("ShowCompanyName", design.showCompanyName)
        n.put("ShowLogo", design.showLogo)
        n.put("ShowCompanyRegNo", design.showCompanyRegNo)
        n.put("ShowStoreAddress", design.showStoreAddress)
        n.put("ShowStorePhone", design.showStorePhone)
        n.put("ShowStoreEmail", design.showStoreEmail)
        n.put("ShowCashierName", design.showCashierName)
        n.put("ShowTaxNo", design.showTaxNo)
        n.put("ShowRowNumber", design.showRowNumber)
        n.put("ShowItemCode", design.showItemCode)
        n.put("ShowItemTax", design.showItemTax)
        n.put("ShowItemDiscount", design.showItemDiscount)
        n.put("ShowItemTotal", design.showItemTotal)
        n.put("ShowAdditionalCharges", design.showAdditionalCharges)
        n.put("HideAddOnsDetails", design.hideAddOnsDetails)
        n.put("ShowTableNumber", design.showTableNumber)
        n.put("ShowThaiVatNo", design.showThaiVatNo)
        // Thai receipt tax-summary block + buyer tax ID.
        n.put("ShowThaiVatBranchNo", design.showThaiVatBranchNo)
        n.put("ShowThaiVatSummary", design.showThaiVatSummary)
        n.put("ShowBuyerTaxId", design.showBuyerTaxId)
        n.put("ShowSstRegistrationNo", design.showSstRegistrationNo)
        n.put("ShowTaxBreakdown", design.showTaxBreakdown)
        n.put("ShowFeedbackQr", design.showFeedbackQr)
        n.put("ShowMyInvoisQr", design.showMyInvoisQr)
        n.put("ShowMemberName", design.showMemberName)
        n.put("ShowMembershipTier", design.showMembershipTier)
        n.put("ShowLoyaltyPointsEarned", design.showLoyaltyPointsEarned)
        n.put("ShowLoyaltyPointsRedeemed", design.showLoyaltyPointsRedeemed)
        n.put("ShowLoyaltyPointsBalance", design.showLoyaltyPointsBalance)
        // The URL template and caption are plain nullable strings.
        n.put("MyInvoisQrUrlTemplate", design.myInvoisQrUrlTemplate)
        n.put("MyInvoisQrCaption", design.myInvoisQrCaption)
        n.put("ImageStoreId", design.imageStoreId)
        // Custom header / footer images.
        n.put("LetterheadImageStoreId", design.letterheadImageStoreId)
        n.put("FooterImageStoreId", design.footerImageStoreId)
        n.put("DocumentFooterNote", design.documentFooterNote)
        n.put("FooterMessage", design.footerMessage)
        // Sync state is written inline here instead of through putSync. The keys match putSync,
        // and DrainedTimestamp uses the same toString form as putOdt.
        n.put("SyncStatus", design.syncStatus.name)
        n.put("LastSyncDirection", design.lastSyncDirection.name)
        n.put("DrainedTimestamp", design.drainedTimestamp?.toString())
        n.put("LastSyncError", design.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a ReceiptDesign from the keys written above. The id is required and every flag
     * defaults to false except ShowCompanyRegNo, which defaults to true. CharactersPerLineOverride
     * turns null into 0 and clamps negatives to 0, so -5 reads as 0.
     */
    @Throws(JsonProcessingException::class)
    fun decodeReceiptDesign(json: String): ReceiptDesign {
        // readTree throws for text that is not JSON, as the @Throws annotation declares.
        val node = mapper.readTree(json)
        // Positional arguments follow the ReceiptDesign constructor order; the trailing parameters keep their defaults.
        return ReceiptDesign(
            node.uuid("ReceiptDesignId")
                ?: error("ReceiptDesign.ReceiptDesignId missing"),
            node.str("Name") ?: "",
            node.str("Code") ?: "",
            node.str("DefaultLanguage"),
            node.str("Size")?.let { runCatching { PaperSize.valueOf(it) }.getOrNull() }
                ?: PaperSize.Thermal80,
            node.intOrNull("ReceiptTextSizeDots"),
            (node.intOrNull("CharactersPerLineOverride") ?: 0).coerceAtLeast(0),
            node.bool("IsDiscontinued"),
            node.bool("ShowCompanyName"),
            node.bool("ShowLogo"),
            node.bool("ShowCompanyRegNo", true),
            node.bool("ShowStoreAddress"),
            node.bool("ShowStorePhone"),
            node.bool("ShowStoreEmail"),
            node.bool("ShowCashierName"),
            node.bool("ShowTaxNo"),
            node.bool("ShowRowNumber"),
            node.bool("ShowItemCode"),
            node.bool("ShowItemTax"),
            node.bool("ShowItemDiscount"),
            node.bool("ShowItemTotal"),
            node.bool("ShowAdditionalCharges"),
            node.bool("HideAddOnsDetails"),
            node.bool("ShowTableNumber"),
            node.bool("ShowThaiVatNo"),
            node.bool("ShowThaiVatBranchNo"),
            node.bool("ShowThaiVatSummary"),
            node.bool("ShowBuyerTaxId"),
            node.bool("ShowSstRegistrationNo"),
            node.bool("ShowTaxBreakdown"),
            node.bool("ShowFeedbackQr"),
            node.bool("ShowMyInvoisQr"),
            node.bool("ShowMemberName"),
            node.bool("ShowMembershipTier"),
            node.bool("ShowLoyaltyPointsEarned"),
            node.bool("ShowLoyaltyPointsRedeemed"),
            node.bool("ShowLoyaltyPointsBalance"),
            node.str("MyInvoisQrUrlTemplate"),
            node.str("MyInvoisQrCaption"),
            node.str("ImageStoreId"),
            node.str("FooterMessage"),
            node.str("LetterheadImageStoreId"),
            node.str("FooterImageStoreId"),
            node.str("DocumentFooterNote"),
        )
    }

    /**
     * SalesTill is written with its cash totals and sync state; Date is the one key the decoder
     * treats as required besides the id.
     */
    fun encodeSalesTill(t: SalesTill): String {
        val node = mapper.createObjectNode()
        node.put("SalesTillId", t.salesTillId.toString())
        node.putGuid("StoreId", t.storeId)
        node.putGuid("DeviceId", t.deviceId)
        node.put("No", t.no)
        node.putGuid("CashierId", t.cashierId)
        node.putStr("Cashier", t.cashier)
        node.put("Status", t.status.name)
        // putDate writes the ISO local date form; decodeSalesTill throws IllegalStateException if
        // it is absent.
        node.putDate("Date", t.date)
        node.putOdt("Opened", t.opened)
        node.putOdt("Closed", t.closed)
        // TotalSales and TotalCashSales stay nullable through the round trip; the other cash
        // totals decode null to zero.
        node.putDec("TotalSales", t.totalSales)
        node.putDec("TotalCashSales", t.totalCashSales)
        // StartingCash through TotalCashOut may be JSON null on the wire, but each reads back as
        // BigDecimal.ZERO.
        node.putDec("StartingCash", t.startingCash)
        node.putDec("EndingCash", t.endingCash)
        node.putDec("TotalDrops", t.totalDrops)
        node.putDec("TotalTopUps", t.totalTopUps)
        node.putDec("TotalCashIn", t.totalCashIn)
        node.putDec("TotalCashOut", t.totalCashOut)
        // Sync keys are written last.
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a SalesTill; the id and Date are required.
     */
    fun decodeSalesTill(json: String): SalesTill {
        val node = mapper.readTree(json)
        // Status uses exact valueOf; an absent key gives New.
        return SalesTill(
            salesTillId = node.uuid("SalesTillId")
                ?: error("SalesTill.SalesTillId missing"),
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            deviceId = node.uuid("DeviceId") ?: EMPTY_UUID,
            no = node.str("No") ?: "",
            cashierId = node.uuid("CashierId") ?: EMPTY_UUID,
            cashier = node.str("Cashier"),
            status = node.str("Status")?.let { SalesTillStatus.valueOf(it) } ?: SalesTillStatus.New,
            date = node.date("Date") ?: error("SalesTill.Date missing"),
            opened = node.odt("Opened"),
            closed = node.odt("Closed"),
            totalSales = node.dec("TotalSales"),
            totalCashSales = node.dec("TotalCashSales"),
            startingCash = node.dec("StartingCash") ?: BigDecimal.ZERO,
            endingCash = node.dec("EndingCash") ?: BigDecimal.ZERO,
            totalDrops = node.dec("TotalDrops") ?: BigDecimal.ZERO,
            totalTopUps = node.dec("TotalTopUps") ?: BigDecimal.ZERO,
            totalCashIn = node.dec("TotalCashIn") ?: BigDecimal.ZERO,
            totalCashOut = node.dec("TotalCashOut") ?: BigDecimal.ZERO,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    // ------------------------------------------------------------------
    // Till stock movements
    // ------------------------------------------------------------------

    @Throws(JsonProcessingException::class)
    fun encodeTillStockMovement(m: TillStockMovement): String {
        // Till stock movements write all four ids as plain strings because none is nullable in the
        // model.
        val node = mapper.createObjectNode()
        node.put("TillStockMovementId", m.tillStockMovementId.toString())
        node.put("SalesTillId", m.salesTillId.toString())
        node.put("StoreId", m.storeId.toString())
        node.put("DeviceId", m.deviceId.toString())
        // Type is written by name; the decoder matches case-insensitively and falls back to
        // OpeningCount.
        node.put("Type", m.type.name)
        node.put("ProductId", m.productId.toString())
        node.putStr("Code", m.code)
        node.putStr("Name", m.name)
        node.putDec("Quantity", m.quantity)
        // ExpectedQuantity and VarianceQuantity stay nullable through the round trip.
        node.putDec("ExpectedQuantity", m.expectedQuantity)
        node.putDec("VarianceQuantity", m.varianceQuantity)
        node.putStr("VarianceReason", m.varianceReason)
        // UnitCost may be JSON null and decodes back to null.
        node.putDec("UnitCost", m.unitCost)
        node.putStr("SerialNo", null)
        // TransferId links the movement to a transfer and may be JSON null.
        node.putGuid("TransferId", m.transferId)
        node.putStr("Note", m.note)
        node.putGuid("PerformedById", m.performedById)
        node.putStr("PerformedByName", m.performedByName)
        // Timestamp is non-null in the model and written with toString.
        node.put("Timestamp", m.timestamp.toString())
        node.putDate("Date", m.date)
        // Sync keys close the object, as for other synced records.
        putSync(node, m.syncStatus, m.lastSyncDirection, m.drainedTimestamp, m.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    @Throws(JsonProcessingException::class)
    fun decodeTillStockMovement(json: String): TillStockMovement {
        // Parses once; only TillStockMovementId is required.
        val node = mapper.readTree(json)
        // A missing Timestamp or Date falls back to JSON_EPOCH_TIME or JSON_EPOCH_DATE, and
        // missing ids to EMPTY_UUID.
        return TillStockMovement(
            tillStockMovementId = node.uuid("TillStockMovementId")
                ?: error("TillStockMovement.TillStockMovementId missing"),
            salesTillId = node.uuid("SalesTillId") ?: EMPTY_UUID,
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            deviceId = node.uuid("DeviceId") ?: EMPTY_UUID,
            type = node.str("Type")?.let { wanted ->
                TillStockMovementType.entries.firstOrNull { it.name.equals(wanted, ignoreCase = true) }
            } ?: TillStockMovementType.OpeningCount,
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            code = node.str("Code"),
            name = node.str("Name"),
            quantity = node.dec("Quantity") ?: BigDecimal.ZERO,
            expectedQuantity = node.dec("ExpectedQuantity"),
            varianceQuantity = node.dec("VarianceQuantity"),
            varianceReason = node.str("VarianceReason"),
            unitCost = node.dec("UnitCost"),
            transferId = node.uuid("TransferId"),
            note = node.str("Note"),
            performedById = node.uuid("PerformedById"),
            performedByName = node.str("PerformedByName"),
            timestamp = node.odt("Timestamp") ?: JSON_EPOCH_TIME,
            date = node.date("Date") ?: JSON_EPOCH_DATE,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    // ------------------------------------------------------------------
    // Till stock transfers
    // ------------------------------------------------------------------

    @Throws(JsonProcessingException::class)
    fun encodeTillStockTransfer(t: TillStockTransfer): String {
        // A transfer writes its header, an Items array and the initiate and accept audit fields.
        val node = mapper.createObjectNode()
        node.put("TillStockTransferId", t.tillStockTransferId.toString())
        node.put("StoreId", t.storeId.toString())
        // FromTillId and ToTillId are non-null and written directly; the till numbers are nullable
        // strings.
        node.put("FromTillId", t.fromTillId.toString())
        node.putStr("FromTillNo", t.fromTillNo)
        node.put("ToTillId", t.toTillId.toString())
        node.putStr("ToTillNo", t.toTillNo)
        node.put("FromDeviceId", t.fromDeviceId.toString())
        node.put("ToDeviceId", t.toDeviceId.toString())
        // Status goes out by name; the decoder matches case-insensitively and falls back to
        // Pending.
        node.put("Status", t.status.name)
        // Items are written inline; the reader is tillStockTransferItems at top level.
        val items = node.putArray("Items")
        for (item in t.items) {
            val o = items.addObject()
            o.put("ProductId", item.productId.toString())
            o.putStr("Code", item.code)
            o.putStr("Name", item.name)
            o.putDec("Quantity", item.quantity)
            // ReceivedQuantity stays null until the receiving till records it, and decodes back to
            // null.
            o.putDec("ReceivedQuantity", item.receivedQuantity)
        }
        // InitiatedById and AcceptedById may be JSON null.
        node.putGuid("InitiatedById", t.initiatedById)
        node.putStr("InitiatedByName", t.initiatedByName)
        node.putOdt("InitiatedAt", t.initiatedAt)
        node.putGuid("AcceptedById", t.acceptedById)
        node.putStr("AcceptedByName", t.acceptedByName)
        node.putOdt("AcceptedAt", t.acceptedAt)
        node.putStr("Note", t.note)
        node.putDate("Date", t.date)
        // Sync keys are written last.
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Hand-written Jackson codec for the entities' wire form. Keys are written and
     * read as PascalCase names.
     */
  // Optional fields fall back to defaults when absent; a missing transfer id throws.
  @Throws(JsonProcessingException::class)
  fun decodeTillStockTransfer(json: String): TillStockTransfer {
    // Parses once; checkNotNull gives IllegalStateException when the id is missing.
    val node = mapper.readTree(json)
    // Items lacking a ProductId are dropped by tillStockTransferItems rather than given
    // EMPTY_UUID.
    return TillStockTransfer(
      tillStockTransferId = checkNotNull(node.uuid("TillStockTransferId")) {
        "TillStockTransfer.TillStockTransferId missing"
      },
      storeId = node.uuid("StoreId") ?: EMPTY_UUID,
      fromTillId = node.uuid("FromTillId") ?: EMPTY_UUID,
      fromTillNo = node.str("FromTillNo"),
      toTillId = node.uuid("ToTillId") ?: EMPTY_UUID,
      toTillNo = node.str("ToTillNo"),
      fromDeviceId = node.uuid("FromDeviceId") ?: EMPTY_UUID,
      toDeviceId = node.uuid("ToDeviceId") ?: EMPTY_UUID,
      status = node.str("Status")?.let { s ->
        TillStockTransferStatus.entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
      } ?: TillStockTransferStatus.Pending,
      items = node.tillStockTransferItems("Items"),
      initiatedById = node.uuid("InitiatedById"),
      initiatedByName = node.str("InitiatedByName"),
      initiatedAt = node.odt("InitiatedAt"),
      acceptedById = node.uuid("AcceptedById"),
      acceptedByName = node.str("AcceptedByName"),
      acceptedAt = node.odt("AcceptedAt"),
      note = node.str("Note"),
      date = node.date("Date") ?: JSON_EPOCH_DATE,
      syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
      lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) }
        ?: SyncDirection.None,
      drainedTimestamp = node.odt("DrainedTimestamp"),
      lastSyncError = node.str("LastSyncError"),
    )
  }

  /**
   * Stock takes write the count contribution fields, the quantities and the audit timestamps, then
   * sync keys.
   */
  fun encodeStockTake(stockTake: StockTake): String {
    val root = mapper.createObjectNode()
    root.put("StockTakeId", stockTake.stockTakeId.toString())
    // IsCountContribution and ReplacesExistingCounts decode to false when missing or null.
    root.put("IsCountContribution", stockTake.isCountContribution)
    root.put("ReplacesExistingCounts", stockTake.replacesExistingCounts)
    // ReplacesCountsFrom is a nullable date.
    root.putDate("ReplacesCountsFrom", stockTake.replacesCountsFrom)
    root.put("ProductId", stockTake.productId.toString())
    root.putGuid("StoreId", stockTake.storeId)
    root.put("ProductCode", stockTake.productCode)
    root.put("Name", stockTake.name)
    root.putStr("ProductCategory", stockTake.productCategory)
    root.putStr("Location", stockTake.location)
    // Unit, VarianceUnit and CostPrice decode null to zero; ExpectedUnit and CountedUnit stay
    // nullable.
    root.putDec("Unit", stockTake.unit)
    root.putDec("ExpectedUnit", stockTake.expectedUnit)
    root.putDec("CountedUnit", stockTake.countedUnit)
    root.putDec("VarianceUnit", stockTake.varianceUnit)
    root.putDec("CostPrice", stockTake.costPrice)
    root.put("Status", stockTake.status.name)
    root.putGuid("InventoryAdjustmentId", stockTake.inventoryAdjustmentId)
    // ClosingDate is required by the decoder.
    root.putDate("ClosingDate", stockTake.closingDate)
    // Timestamp is required by the decoder too, unlike most records, which fall back to epoch
    // time.
    root.putOdt("Timestamp", stockTake.timestamp)
    root.putStr("TakenBy", stockTake.takenBy)
    root.putOdt("SubmittedAt", stockTake.submittedAt)
    root.putStr("SubmittedBy", stockTake.submittedBy)
    root.putStr("BatchNo", stockTake.batchNo)
    root.putStr("SerialNo", stockTake.serialNo)
    root.putStr("Note", stockTake.note)
    root.putOdt("CountedAt", stockTake.countedAt)
    // PhysicalCount and the two moved-since-close decimals stay nullable through the round trip.
    root.putDec("PhysicalCount", stockTake.physicalCount)
    root.putDec("MovedInSinceClose", stockTake.movedInSinceClose)
    root.putDec("MovedOutSinceClose", stockTake.movedOutSinceClose)
    root.putGuid("TakenByEmployeeId", stockTake.takenByEmployeeId)
    // putSync adds the four sync keys.
    putSync(
      root,
      stockTake.syncStatus,
      stockTake.lastSyncDirection,
      stockTake.drainedTimestamp,
      stockTake.lastSyncError,
    )
    // Serialises the finished tree.
    return mapper.writeValueAsString(root)
  }

  /**
   * Four keys are required: StockTakeId, ProductId, ClosingDate and Timestamp.
   */
  fun decodeStockTake(json: String): StockTake {
    // Missing required keys throw IllegalStateException.
    val node = mapper.readTree(json)
    // Status uses exact valueOf with Open as fallback; other optional values keep their defaults.
    return StockTake(
      stockTakeId = checkNotNull(node.uuid("StockTakeId")) { "StockTake.StockTakeId missing" },
      isCountContribution = node.get("IsCountContribution")?.asBoolean(false) ?: false,
      replacesExistingCounts = node.get("ReplacesExistingCounts")?.asBoolean(false) ?: false,
      replacesCountsFrom = node.date("ReplacesCountsFrom"),
      productId = checkNotNull(node.uuid("ProductId")) { "StockTake.ProductId missing" },
      storeId = node.uuid("StoreId"),
      productCode = node.str("ProductCode").orEmpty(),
      name = node.str("Name").orEmpty(),
      productCategory = node.str("ProductCategory"),
      location = node.str("Location"),
      unit = node.dec("Unit") ?: BigDecimal.ZERO,
      expectedUnit = node.dec("ExpectedUnit"),
      countedUnit = node.dec("CountedUnit"),
      varianceUnit = node.dec("VarianceUnit") ?: BigDecimal.ZERO,
      costPrice = node.dec("CostPrice") ?: BigDecimal.ZERO,
      status = node.str("Status")?.let { StockTakeStatus.valueOf(it) } ?: StockTakeStatus.Open,
      inventoryAdjustmentId = node.uuid("InventoryAdjustmentId"),
      closingDate = checkNotNull(node.date("ClosingDate")) { "StockTake.ClosingDate missing" },
      timestamp = checkNotNull(node.odt("Timestamp")) { "StockTake.Timestamp missing" },
      takenBy = node.str("TakenBy"),
      submittedAt = node.odt("SubmittedAt"),
      submittedBy = node.str("SubmittedBy"),
      batchNo = node.str("BatchNo"),
      serialNo = node.str("SerialNo"),
      note = node.str("Note"),
      countedAt = node.odt("CountedAt"),
      physicalCount = node.dec("PhysicalCount"),
      movedInSinceClose = node.dec("MovedInSinceClose"),
      movedOutSinceClose = node.dec("MovedOutSinceClose"),
      takenByEmployeeId = node.uuid("TakenByEmployeeId"),
      syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
      lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) }
        ?: SyncDirection.None,
      drainedTimestamp = node.odt("DrainedTimestamp"),
      lastSyncError = node.str("LastSyncError"),
    )
  }

  /**
   * Writes a stall day with its totals, nested items, expenses, events, cash counts and payments,
   * then review and sync state.
   */
  @Throws(JsonProcessingException::class)
  fun encodeStallDay(stallDay: StallDay): String {
    val root = mapper.createObjectNode()
    root.put("StallDayId", stallDay.stallDayId.toString())
    root.putGuid("StoreId", stallDay.storeId)
    root.putDate("Date", stallDay.date)
    root.put("Status", stallDay.status.name)
    // The four revenue totals may be JSON null; decodeStallDay reads null as zero.
    root.putDec("CashTotal", stallDay.cashTotal)
    root.putDec("QrTotal", stallDay.qrTotal)
    root.putDec("ExpectedRevenue", stallDay.expectedRevenue)
    root.putDec("WasteValue", stallDay.wasteValue)
    // LocationName is a nullable string.
    root.putStr("LocationName", stallDay.locationName)
    root.putOdt("OpenedAt", stallDay.openedAt)
    root.putOdt("ClosedAt", stallDay.closedAt)
    root.putStr("Notes", stallDay.notes)
    // Each nested list has its own private writer and matching reader further down.
    root.putStallDayItems("Items", stallDay.items)
    root.putStallDayExpenses("Expenses", stallDay.expenses)
    root.putStallDayEvents("Events", stallDay.events)
    // OrderRequestIds is an array of GUID strings read back by guidList, which skips JSON nulls.
    root.putGuidArray("OrderRequestIds", stallDay.orderRequestIds)
    // DeliveryOrdersTotal and OpeningCash decode null to zero.
    root.putDec("DeliveryOrdersTotal", stallDay.deliveryOrdersTotal)
    root.putDec("OpeningCash", stallDay.openingCash)
    // Opening and closing counts share the denomination writer, one object per note or coin.
    root.putDenominations("OpeningCashCounts", stallDay.openingCashCounts)
    // CashCounted stays null when no count was made.
    root.putDec("CashCounted", stallDay.cashCounted)
    root.putDenominations("ClosingCashCounts", stallDay.closingCashCounts)
    // Each payment is a Method string and an Amount.
    root.putStallPayments("Payments", stallDay.payments)
    root.putStr("CashDifferenceReason", stallDay.cashDifferenceReason)
    // ReviewStatus is written by name; unknown names decode to None.
    root.put("ReviewStatus", stallDay.reviewStatus.name)
    root.putStr("ReviewedBy", stallDay.reviewedBy)
    root.putOdt("ReviewedAt", stallDay.reviewedAt)
    root.putStr("ReviewNote", stallDay.reviewNote)
    // Sync keys close the object.
    putSync(
      root,
      stallDay.syncStatus,
      stallDay.lastSyncDirection,
      stallDay.drainedTimestamp,
      stallDay.lastSyncError,
    )
    return mapper.writeValueAsString(root)
  }

  /**
   * Gold rates have no sync keys.
   */
  fun encodeGoldRate(goldRate: GoldRate): String {
    // Version and Round are written only when set.
    val root = mapper.createObjectNode()
    // The rate id is required on read, and so is Date.
    root.put("GoldRateId", goldRate.goldRateId.toString())
    root.putDate("Date", goldRate.date)
    root.put("PurityCode", goldRate.purityCode)
    root.put("Name", goldRate.name)
    // PurityFactor and DefaultMakingChargePerGram stay nullable; buy and sell per gram decode null
    // to zero.
    root.putDec("PurityFactor", goldRate.purityFactor)
    root.putDec("BuyPerGram", goldRate.buyPerGram)
    root.putDec("SellPerGram", goldRate.sellPerGram)
    root.putDec("DefaultMakingChargePerGram", goldRate.defaultMakingChargePerGram)
    root.putStr("Source", goldRate.source)
    root.putOdt("QuotedAt", goldRate.quotedAt)
    root.putStr("SetBy", goldRate.setBy)
    // StoreId may be JSON null; the decoder keeps it null, not EMPTY_UUID.
    root.putGuid("StoreId", goldRate.storeId)
    root.putStr("Notes", goldRate.notes)
    root.put("IsDiscontinued", goldRate.isDiscontinued)
    goldRate.version?.let { root.put("Version", it) }
    // QuotedUnit is written as text; decodeGoldRate also accepts a numeric index into its listed
    // unit names.
    root.putStr("QuotedUnit", goldRate.quotedUnit)
    root.putDec("QuotedBuy", goldRate.quotedBuy)
    root.putDec("QuotedSell", goldRate.quotedSell)
    // MetalForm follows the same text-or-index rule on read.
    root.putStr("MetalForm", goldRate.metalForm)
    goldRate.round?.let { root.put("Round", it) }
    // ValidUntil is a nullable offset timestamp.
    root.putOdt("ValidUntil", goldRate.validUntil)
    return mapper.writeValueAsString(root)
  }

  /**
   * Tax writes its current rate and a RateHistory array of dated rates.
   */
  fun encodeTax(tax: Tax): String {
    val root = mapper.createObjectNode()
    root.put("TaxId", tax.taxId.toString())
    root.put("Name", tax.name)
    root.put("Code", tax.code)
    // Note is written with put; the decoder turns null into an empty string.
    root.put("Note", tax.note)
    root.put("ApplyOnReceipt", tax.applyOnReceipt)
    root.put("IsDiscontinued", tax.isDiscontinued)
    root.putDec("Rate", tax.rate)
    // putEnumName writes the scheme name or JSON null. The decoder also accepts a numeric code.
    putEnumName(root, "Scheme", tax.scheme)
    // Every history entry gets its own object in list order.
    val history = root.putArray("RateHistory")
    tax.rateHistory.forEach { rh ->
      val e = history.addObject()
      // EffectiveFrom is always written; entries whose EffectiveFrom cannot be found are dropped
      // on read.
      e.put("EffectiveFrom", rh.effectiveFrom.toString())
      // EffectiveTo is explicit null for an open-ended entry.
      if (rh.effectiveTo == null) e.putNull("EffectiveTo") else e.put("EffectiveTo", rh.effectiveTo.toString())
      // Rate is written as the exact decimal.
      e.put("Rate", rh.rate)
    }
    // Tax carries no sync keys.
    return mapper.writeValueAsString(root)
  }

  /**
   * Decodes a Tax; a missing TaxId throws and everything else has a fallback.
   */
  @Throws(JsonProcessingException::class)
  fun decodeTax(json: String): Tax {
    // A missing TaxId throws IllegalStateException.
    val node = mapper.readTree(json)
    // Rate defaults to zero, and Scheme goes through taxScheme, which never throws.
    return Tax(
      taxId = checkNotNull(node.uuid("TaxId")) { "Tax.TaxId missing" },
      name = node.str("Name").orEmpty(),
      code = node.str("Code").orEmpty(),
      note = node.str("Note").orEmpty(),
      applyOnReceipt = node.bool("ApplyOnReceipt"),
      isDiscontinued = node.bool("IsDiscontinued"),
      rate = node.dec("Rate") ?: BigDecimal.ZERO,
      scheme = node.taxScheme("Scheme"),
      rateHistory = node.taxRateHistory("RateHistory"),
    )
  }

  // Accepts the scheme as its numeric code or as a case-insensitive name;
  // an absent or unknown value decodes as `Standard`.
  private fun JsonNode.taxScheme(name: String): TaxScheme {
    // An absent or null key gives Standard.
    val n = field(name) ?: return TaxScheme.Standard
    // A numeric node is matched against each entry's cs; an unmatched code gives Standard.
    if (n.isNumber) return TaxScheme.entries.firstOrNull { it.cs == n.asInt() } ?: TaxScheme.Standard
    // A non-numeric node is read as text. So a textual "1" is compared by name only and also gives
    // Standard, because the numeric path is taken only for number nodes.
    val text = n.asText()
    // Name comparison ignores case, so "STANDARD" matches Standard.
    return TaxScheme.entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
      ?: TaxScheme.Standard
  }

    /**
     * Maps PascalCase JSON field names to model properties by hand, so a field renamed on either side
     * must be renamed in both the encoder and the decoder.
     */
    // Entries without an EffectiveFrom date are skipped.
    private fun JsonNode.taxRateHistory(name: String): List<TaxRateHistory> {
        // Absent, null or non-array input yields an empty history.
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // buildList lets the loop skip entries with continue while collecting the rest.
        return buildList {
            for (n in arr) {
                // LocalDate.parse throws on malformed text, so a malformed date fails the whole
                // decode while a missing one only skips the entry.
                val effectiveFrom = n.get("EffectiveFrom")?.takeIf { !it.isNull }?.asText()?.let { LocalDate.parse(it) } ?: continue
                // A missing entry Rate becomes zero.
                add(
                    TaxRateHistory(
                        effectiveFrom = effectiveFrom,
                        effectiveTo = n.get("EffectiveTo")?.takeIf { !it.isNull }?.asText()?.let { LocalDate.parse(it) },
                        rate = n.get("Rate")?.takeIf { !it.isNull }?.decimalValue() ?: BigDecimal.ZERO,
                    ),
                )
            }
        }
    }

    /**
     * Decodes a GoldRate; GoldRateId and Date are required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeGoldRate(json: String): GoldRate {
            val n = mapper.readTree(json)
            // QuotedUnit and MetalForm accept a numeric index into the listed names: index 0 gives
            // the first name, and an index past the list gives null. IsDiscontinued treats JSON
            // null as false.
            return GoldRate(
                goldRateId = n.uuid("GoldRateId") ?: error("GoldRate.GoldRateId missing"),
                date = n.date("Date") ?: error("GoldRate.Date missing"),
                purityCode = n.str("PurityCode") ?: "",
                name = n.str("Name") ?: "",
                purityFactor = n.dec("PurityFactor"),
                buyPerGram = n.dec("BuyPerGram") ?: BigDecimal.ZERO,
                sellPerGram = n.dec("SellPerGram") ?: BigDecimal.ZERO,
                defaultMakingChargePerGram = n.dec("DefaultMakingChargePerGram"),
                source = n.str("Source"),
                quotedAt = n.odt("QuotedAt"),
                setBy = n.str("SetBy"),
                storeId = n.uuid("StoreId"),
                notes = n.str("Notes"),
                isDiscontinued = n.get("IsDiscontinued")?.asBoolean() ?: false,
                version = n.intOrNull("Version"),
                quotedUnit = n.enumText("QuotedUnit", listOf("Gram", "BahtOrnament", "BahtBullion")),
                quotedBuy = n.dec("QuotedBuy"),
                quotedSell = n.dec("QuotedSell"),
                metalForm = n.enumText("MetalForm", listOf("Ornament", "Bullion", "Scrap")),
                round = n.intOrNull("Round"),
                validUntil = n.odt("ValidUntil"),
            )
        }

    /**
     * Gold buy-backs write the seller identity fields, an Items array and the payment and void
     * state, then an optional TradeIn block and sync keys.
     */
    fun encodeGoldBuyBack(b: GoldBuyBack): String {
            val n: ObjectNode = mapper.createObjectNode()

            // GoldBuyBackId and No are non-null; No reads back as an empty string when absent.
            n.put("GoldBuyBackId", b.goldBuyBackId.toString())
            n.put("No", b.no)

            // Date and Timestamp are both required on read.
            n.putDate("Date", b.date)
            n.putOdt("Timestamp", b.timestamp)
            // StoreId and SalesTillId may be JSON null here but decode to EMPTY_UUID.
            n.putGuid("StoreId", b.storeId)
            n.putGuid("SalesTillId", b.salesTillId)
            n.putStr("TillNo", b.tillNo)
            n.putGuid("CashierId", b.cashierId)
            n.putStr("Cashier", b.cashier)
            n.putGuid("DeviceId", b.deviceId)
            n.putGuid("CustomerId", b.customerId)
            n.putStr("CustomerName", b.customerName)
            n.putStr("CustomerPhone", b.customerPhone)
            // The four identity strings are all optional and decode back to null.
            n.putStr("IcNumber", b.icNumber)
            n.putStr("PassportNumber", b.passportNumber)
            n.putStr("NationalId", b.nationalId)
            n.putStr("IdImageStoreId", b.idImageStoreId)
            // Each item gets one object in list order.
            val items = n.putArray("Items")
            for (it in b.items) {
                val e = items.addObject()
                e.put("GoldBuyBackItemId", it.goldBuyBackItemId.toString())
                e.put("Description", it.description)
                e.put("PurityCode", it.purityCode)
                // Gross weight, deduction and rate decode null to zero.
                e.putDec("GrossWeightGrams", it.grossWeightGrams)
                e.putDec("DeductionGrams", it.deductionGrams)
                e.putStr("DeductionReason", it.deductionReason)
                e.putDec("RatePerGram", it.ratePerGram)
                // GoldRateId and ProductId on an item stay nullable.
                e.putGuid("GoldRateId", it.goldRateId)
                e.putStr("ImageStoreId", it.imageStoreId)
                e.putGuid("ProductId", it.productId)
                e.putStr("Notes", it.notes)
            }
            // TotalAmount decodes null to zero.
            n.putDec("TotalAmount", b.totalAmount)
            // PaymentMethod and Status use exact valueOf on read, with Cash and Completed as
            // fallbacks for an absent key.
            n.put("PaymentMethod", b.paymentMethod.name)
            // CashMovementId and OffsetTicketId may be JSON null.
            n.putGuid("CashMovementId", b.cashMovementId)
            n.putGuid("OffsetTicketId", b.offsetTicketId)
            n.putStr("OffsetTicketNo", b.offsetTicketNo)
            n.put("Status", b.status.name)
            // The void fields stay null until the buy-back is voided.
            n.putStr("VoidReason", b.voidReason)
            n.putStr("VoidedBy", b.voidedBy)
            n.putOdt("VoidedAt", b.voidedAt)
            n.putStr("Notes", b.notes)
            // The three seller id strings are optional.
            n.putStr("SellerIdType", b.sellerIdType)
            n.putStr("SellerIdNumber", b.sellerIdNumber)
            n.putStr("SellerIdCountry", b.sellerIdCountry)

            // TradeIn is omitted entirely when null; readTradeIn returns null for both absence and
            // JSON null.
            b.tradeIn?.let { n.putTradeIn("TradeIn", it) }

            // Sync keys close the object.
            putSync(n, b.syncStatus, b.lastSyncDirection, b.drainedTimestamp, b.lastSyncError)
            return mapper.writeValueAsString(n)
        }

    /**
     * Decodes a GoldBuyBack; id, Date and Timestamp are required.
     */
    fun decodeGoldBuyBack(json: String): GoldBuyBack {
            val n = mapper.readTree(json)
            // Kotlin evaluates named arguments in the order written. Items are therefore parsed
            // before the id check, and a malformed item UUID throws before a missing-id error
            // could be raised.
            return GoldBuyBack(
                items = n.field("Items")?.takeIf { it.isArray }?.map { e ->
                    GoldBuyBackItem(
                        goldBuyBackItemId = e.uuid("GoldBuyBackItemId") ?: EMPTY_UUID,
                        description = e.str("Description") ?: "",
                        purityCode = e.str("PurityCode") ?: "",
                        grossWeightGrams = e.dec("GrossWeightGrams") ?: BigDecimal.ZERO,
                        deductionGrams = e.dec("DeductionGrams") ?: BigDecimal.ZERO,
                        deductionReason = e.str("DeductionReason"),
                        ratePerGram = e.dec("RatePerGram") ?: BigDecimal.ZERO,
                        goldRateId = e.uuid("GoldRateId"),
                        imageStoreId = e.str("ImageStoreId"),
                        productId = e.uuid("ProductId"),
                        notes = e.str("Notes"),
                    )
                } ?: emptyList(),
                goldBuyBackId = n.uuid("GoldBuyBackId") ?: error("GoldBuyBack.GoldBuyBackId missing"),
                no = n.str("No") ?: "",
                date = n.date("Date") ?: error("GoldBuyBack.Date missing"),
                timestamp = n.odt("Timestamp") ?: error("GoldBuyBack.Timestamp missing"),
                storeId = n.uuid("StoreId") ?: EMPTY_UUID,
                salesTillId = n.uuid("SalesTillId") ?: EMPTY_UUID,
                tillNo = n.str("TillNo"),
                cashierId = n.uuid("CashierId"),
                cashier = n.str("Cashier"),
                deviceId = n.uuid("DeviceId"),
                customerId = n.uuid("CustomerId"),
                customerName = n.str("CustomerName"),
                customerPhone = n.str("CustomerPhone"),
                icNumber = n.str("IcNumber"),
                passportNumber = n.str("PassportNumber"),
                nationalId = n.str("NationalId"),
                idImageStoreId = n.str("IdImageStoreId"),
                totalAmount = n.dec("TotalAmount") ?: BigDecimal.ZERO,
                paymentMethod = n.str("PaymentMethod")?.let { GoldBuyBackPaymentMethod.valueOf(it) } ?: GoldBuyBackPaymentMethod.Cash,
                cashMovementId = n.uuid("CashMovementId"),
                offsetTicketId = n.uuid("OffsetTicketId"),
                offsetTicketNo = n.str("OffsetTicketNo"),
                status = n.str("Status")?.let { GoldBuyBackStatus.valueOf(it) } ?: GoldBuyBackStatus.Completed,
                voidReason = n.str("VoidReason"),
                voidedBy = n.str("VoidedBy"),
                voidedAt = n.odt("VoidedAt"),
                notes = n.str("Notes"),
                sellerIdType = n.str("SellerIdType"),
                sellerIdNumber = n.str("SellerIdNumber"),
                sellerIdCountry = n.str("SellerIdCountry"),
                tradeIn = readTradeIn(n.field("TradeIn")),
                syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
                lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
                drainedTimestamp = n.odt("DrainedTimestamp"),
                lastSyncError = n.str("LastSyncError"),
            )
        }

    /**
     * Decodes one `StallDay` document. Missing optional fields take their defaults; a missing
     * `StallDayId` or `Date` throws.
     */
    fun decodeStallDay(json: String): StallDay {
        // Parses once; StallDayId and Date are required.
        val n = mapper.readTree(json)
        // Status uses exact valueOf with Open as fallback; the nested lists come from the private
        // readers below.
        return StallDay(
            stallDayId = n.uuid("StallDayId") ?: error("StallDay.StallDayId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            date = n.date("Date") ?: error("StallDay.Date missing"),
            status = n.str("Status")?.let { StallDayStatus.valueOf(it) } ?: StallDayStatus.Open,
            cashTotal = n.dec("CashTotal") ?: BigDecimal.ZERO,
            qrTotal = n.dec("QrTotal") ?: BigDecimal.ZERO,
            expectedRevenue = n.dec("ExpectedRevenue") ?: BigDecimal.ZERO,
            wasteValue = n.dec("WasteValue") ?: BigDecimal.ZERO,
            locationName = n.str("LocationName"),
            openedAt = n.odt("OpenedAt"),
            closedAt = n.odt("ClosedAt"),
            notes = n.str("Notes"),
            items = n.stallDayItems("Items"),
            expenses = n.stallDayExpenses("Expenses"),
            events = n.stallDayEvents("Events"),
            orderRequestIds = n.guidList("OrderRequestIds"),
            deliveryOrdersTotal = n.dec("DeliveryOrdersTotal") ?: BigDecimal.ZERO,
            openingCash = n.dec("OpeningCash") ?: BigDecimal.ZERO,
            openingCashCounts = n.denominations("OpeningCashCounts"),
            // null when no count was recorded.
            cashCounted = n.dec("CashCounted"),
            closingCashCounts = n.denominations("ClosingCashCounts"),
            payments = n.stallPayments("Payments"),
            // null = no reason recorded.
            cashDifferenceReason = n.str("CashDifferenceReason"),
            // absent or unknown decodes as None.
            reviewStatus = n.str("ReviewStatus")?.let { runCatching { StallReviewStatus.valueOf(it) }.getOrNull() } ?: StallReviewStatus.None,
            reviewedBy = n.str("ReviewedBy"),
            reviewedAt = n.odt("ReviewedAt"),
            reviewNote = n.str("ReviewNote"),
            // absent decodes as synced.
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /**
     * Writes one object per denomination under name.
     */
    private fun ObjectNode.putDenominations(name: String, items: List<CashDenomination>) {
        val arr = putArray(name)
        // Each object carries Count, Amount, Code and Symbol; the reader uses the same four keys.
        for (d in items) arr.addObject().apply { put("Count", d.count); putDec("Amount", d.amount); put("Code", d.code); put("Symbol", d.symbol) }
    }
    /**
     * A missing or non-array value gives no denominations.
     */
    private fun JsonNode.denominations(name: String): List<CashDenomination> {
        // takeIf filters out a non-array value here before mapping.
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // Arguments are positional (count, amount, code, symbol); missing Count becomes 0 and
        // missing Amount zero.
        return arr.map { CashDenomination((it.intOrNull("Count") ?: 0), it.dec("Amount") ?: BigDecimal.ZERO, it.str("Code") ?: "", it.str("Symbol") ?: "") }
    }

    private fun ObjectNode.putStallPayments(name: String, items: List<StallDayPayment>) {
        val arr = putArray(name)
        // Method is a free string and Amount may be JSON null.
        for (p in items) arr.addObject().apply { put("Method", p.method); putDec("Amount", p.amount) }
    }
    private fun JsonNode.stallPayments(name: String): List<StallDayPayment> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // A missing Method becomes empty and a missing Amount zero.
        return arr.map { StallDayPayment(it.str("Method") ?: "", it.dec("Amount") ?: BigDecimal.ZERO) }
    }
    private fun ObjectNode.putStallRecipe(name: String, items: List<StallRecipeLine>) {
        val arr = putArray(name)
        // Component ids are written with toString, so a recipe line always has one.
        for (r in items) arr.addObject().apply { put("ComponentProductId", r.componentProductId.toString()); put("ComponentName", r.componentName); putDec("Portions", r.portions) }
    }
    private fun JsonNode.stallRecipe(name: String): List<StallRecipeLine> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // Positional arguments; a missing ComponentProductId becomes EMPTY_UUID and Portions zero.
        return arr.map { StallRecipeLine(it.uuid("ComponentProductId") ?: EMPTY_UUID, it.str("ComponentName") ?: "", it.dec("Portions") ?: BigDecimal.ZERO) }
    }

    /**
     * Writes every StallDayItem field plus its nested recipe.
     */
    private fun ObjectNode.putStallDayItems(name: String, items: List<StallDayItem>) {
        val arr = putArray(name)
        for (it in items) arr.addObject().apply {
            // ProductName and Unit use plain put.
            put("ProductId", it.productId.toString()); put("ProductName", it.productName); put("Unit", it.unit)
            putDec("SellingPrice", it.sellingPrice); putDec("CostPrice", it.costPrice)
            // SupplierName and SupplierId may be JSON null.
            putStr("SupplierName", it.supplierName); putGuid("SupplierId", it.supplierId)
            putDec("ReturnToSupplierQuantity", it.returnToSupplierQuantity)
            // SourceMode is decoded with exact valueOf and throws on an unknown name, while Kind
            // next to it tolerates unknown names.
            put("SourceMode", it.sourceMode.name); put("Kind", it.kind.name)
            putDec("PrepQuantity", it.prepQuantity); putDec("RemainingQuantity", it.remainingQuantity)
            // TallyCount is an int; the quantities are decimals that decode null to zero.
            put("TallyCount", it.tallyCount); putDec("WasteQuantity", it.wasteQuantity); putDec("OwnUseQuantity", it.ownUseQuantity)
            // SellMode decodes unknown names to Packed; PlatesSold decodes null to zero.
            put("SellMode", it.sellMode.name); putDec("PlatesSold", it.platesSold)
            putStr("PortionUnit", it.portionUnit); putDec("PortionsPerUnit", it.portionsPerUnit)
            // Each item nests its own recipe array with the same writer used for products.
            putStallRecipe("Recipe", it.recipe)
        }
    }
    /**
     * Missing or non-array input gives an empty list.
     */
    private fun JsonNode.stallDayItems(name: String): List<StallDayItem> {
        // The array node is kept for the map call below.
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // The first nine arguments are positional and the rest are named, so the positional part
        // must stay in constructor order.
        return arr.map { StallDayItem(
            it.uuid("ProductId") ?: EMPTY_UUID, it.str("ProductName") ?: "", it.str("Unit") ?: "",
            it.dec("SellingPrice") ?: BigDecimal.ZERO, it.dec("CostPrice") ?: BigDecimal.ZERO,
            it.str("SupplierName"), it.uuid("SupplierId"), it.dec("ReturnToSupplierQuantity") ?: BigDecimal.ZERO,
            it.str("SourceMode")?.let { s -> StallItemSourceMode.valueOf(s) } ?: StallItemSourceMode.SelfPrepared,
            // absent or unknown decodes as Sold.
            kind = it.str("Kind")?.let { s -> runCatching { StallItemKind.valueOf(s) }.getOrNull() } ?: StallItemKind.Sold,
            prepQuantity = it.dec("PrepQuantity") ?: BigDecimal.ZERO,
            remainingQuantity = it.dec("RemainingQuantity") ?: BigDecimal.ZERO,
            tallyCount = it.intOrNull("TallyCount") ?: 0,
            wasteQuantity = it.dec("WasteQuantity") ?: BigDecimal.ZERO,
            ownUseQuantity = it.dec("OwnUseQuantity") ?: BigDecimal.ZERO,
            // absent or unknown decodes as Packed.
            sellMode = it.str("SellMode")?.let { s -> runCatching { StallSellMode.valueOf(s) }.getOrNull() } ?: StallSellMode.Packed,
            platesSold = it.dec("PlatesSold") ?: BigDecimal.ZERO,
            // an absent or non-positive PortionsPerUnit decodes as one.
            portionUnit = it.str("PortionUnit"), portionsPerUnit = (it.dec("PortionsPerUnit") ?: BigDecimal.ONE).takeIf { u -> u.signum() > 0 } ?: BigDecimal.ONE,
            recipe = it.stallRecipe("Recipe"),   // absent = []
        ) }
    }

    /**
     * Each expense is Category, Amount and an optional Note.
     */
    private fun ObjectNode.putStallDayExpenses(name: String, items: List<StallDayExpense>) {
        val arr = putArray(name)
        // Category uses plain put; Amount may be JSON null.
        for (e in items) arr.addObject().apply { put("Category", e.category); putDec("Amount", e.amount); putStr("Note", e.note) }
    }
    /**
     * Missing Category becomes empty and Amount zero.
     */
    private fun JsonNode.stallDayExpenses(name: String): List<StallDayExpense> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // Note stays nullable.
        return arr.map { StallDayExpense(it.str("Category") ?: "", it.dec("Amount") ?: BigDecimal.ZERO, it.str("Note")) }
    }

    /**
     * Each event writes Type, Description, Amount, SupplierName, ReferenceId and Timestamp.
     */
    private fun ObjectNode.putStallDayEvents(name: String, items: List<StallDayEvent>) {
        val arr = putArray(name)
        for (e in items) arr.addObject().apply {
            // Amount, SupplierName, ReferenceId and Timestamp may all be JSON null.
            put("Type", e.type); put("Description", e.description); putDec("Amount", e.amount); putStr("SupplierName", e.supplierName); putGuid("ReferenceId", e.referenceId); putOdt("Timestamp", e.timestamp)
        }
    }

    // JSON decoders for stall settlements, order requests, status history and order lines.
    private fun JsonNode.stallDayEvents(field: String) =
        field(field)?.takeIf { it.isArray }?.map {
            // Amount stays nullable, and a missing Timestamp becomes JSON_EPOCH_TIME.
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
     * Decodes a supplier settlement; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeStallSupplierSettlement(json: String): StallSupplierSettlement {
        val n = mapper.readTree(json)
        // Status uses exact valueOf with Draft as fallback, while PaymentMethod tolerates unknown
        // names and falls back to Cash. The period dates fall back to JSON_EPOCH_DATE.
        return StallSupplierSettlement(
            stallSupplierSettlementId = n.uuid("StallSupplierSettlementId")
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

    /**
     * Decodes an order request from either the Items or the Lines array, plus delivery, payment,
     * counter and status-history fields.
     */
    @Throws(JsonProcessingException::class)
    fun decodeOrderRequest(json: String): OrderRequest {
        // Parses once; only OrderRequestId is required.
        val n = mapper.readTree(json)
        // field returns null for both an absent key and JSON null.
        val itemsNode = n.field("Items")
        // Items wins only when it is a real array; otherwise Lines is read. For example
        // {"Items":null,"Lines":[{}]} reads from Lines.
        val lines = n.orderLines(if (itemsNode != null && itemsNode.isArray) "Items" else "Lines")

        // Khai counter fields: absent keys decode to null, zero or nothing waiting.
        // The nested note groups decode via KhaiCounterWire.
        val khaiChanges: KhaiChange? = KhaiCounterWire.change(n.field("Changes"))
        // field hands KhaiCounterWire null for an absent or JSON null key, so those readers
        // receive only real nodes.
        val khaiRefund: KhaiRefund? = KhaiCounterWire.refund(n.field("Refund"))
        val khaiGoodwill: List<KhaiGoodwill> = KhaiCounterWire.goodwill(n.field("Goodwill"))
        val acceptBy = n.odt("AcceptBy") // null when absent
        // CreditApplied defaults to zero, not null.
        val creditApplied = n.dec("CreditApplied") ?: BigDecimal.ZERO
        // CounterReceiptNo stays null when absent.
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
        // These optional reads are hoisted into locals and passed by name below; each is null when
        // its key is absent.
        val source = n.str("Source")
        val tableNumber = n.str("TableNumber")
        // The delivery and pick-up charges stay null when absent, so zero and "not given" remain
        // distinct.
        val deliveryCharges = n.dec("DeliveryCharges")
        val deliveryContactName = n.str("DeliveryContactName")
        val deliveryContactPhone = n.str("DeliveryContactPhone")
        // DriverId fails with IllegalArgumentException from UUID.fromString if present but
        // malformed.
        val driverId = n.uuid("DriverId")
        val driverName = n.str("DriverName")
        val externalPlatform = n.str("ExternalPlatform")
        val externalOrderId = n.str("ExternalOrderId")
        val resolutionReason = n.str("ResolutionReason")
        val orderNo = n.str("OrderNo")
        val pickUpCharges = n.dec("PickUpCharges")
        // ScheduledPickup must carry an offset to parse.
        val scheduledPickup = n.odt("ScheduledPickup")
        val paymentStatus = n.str("PaymentStatus")
        val paymentProofStoreId = n.str("PaymentProofStoreId")
        val paymentVerifiedBy = n.str("PaymentVerifiedBy")
        // Discount stays nullable.
        val discount = n.dec("Discount")
        val customerWhatsApp = n.str("CustomerWhatsApp")
        val customerLineId = n.str("CustomerLineId")
        // The mapper reads floats as BigDecimal, so coordinates keep every digit the wire carried.
        val deliveryLatitude = n.dec("DeliveryLatitude")
        val deliveryLongitude = n.dec("DeliveryLongitude")

        // Status changes that cannot be resolved are skipped inside statusHistory.
        val statusHistory = n.statusHistory("StatusHistory")
        // Unknown reason names decode to null.
        val rejectReason = n.str("RejectReasonCode")
            ?.let { runCatching { OrderRejectReason.valueOf(it) }.getOrNull() }

        // Method and Status tolerate unknown names; Status falls back to Pending. Channel matches
        // either the exact enum name or the text of its cs, so "3" finds the entry whose cs is 3,
        // and anything else gives null.
        return OrderRequest(
            orderRequestId = n.uuid("OrderRequestId") ?: error("OrderRequest.OrderRequestId missing"),
            customerName = n.str("CustomerName") ?: "",
            customerPhone = n.str("CustomerPhone") ?: "",
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            orderMade = n.odt("OrderMade"),
            date = n.date("Date"),
            method = n.str("Method")?.let { runCatching { DeliveryOptions.valueOf(it) }.getOrNull() },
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
            items = lines,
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
            payWaitingFor = waitingFor,
        )
    }

    // Entries whose From or To is absent or not a known status are skipped;
    // unknown skipped statuses are dropped.
    private fun JsonNode.statusHistory(field: String): List<OrderStatusChange> =
        field(field)?.takeIf { it.isArray }?.mapNotNull { e ->
            val from = e.str("From")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
            // Both From and To must resolve, or the entry is left out of the history.
            val to = e.str("To")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
            // Unknown skipped statuses are dropped one by one, At and By stay nullable, and IsUndo
            // defaults to false.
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
     * Maps each order line object to an OrderLine; absent or non-array input gives an empty list.
     */
    private fun JsonNode.orderLines(field: String): List<OrderLine> =
        field(field)?.takeIf { it.isArray }?.map {
            // Quantity defaults to one, so a line without a quantity still counts as a single
            // item.
            val qty = it.dec("Quantity") ?: BigDecimal.ONE
            // UnitPrice, Tax and Discount default to zero.
            val price = it.dec("UnitPrice") ?: BigDecimal.ZERO
            val tax = it.dec("Tax") ?: BigDecimal.ZERO
            val disc = it.dec("Discount") ?: BigDecimal.ZERO
            // Only a JSON boolean counts here; a textual "true" or a number reads as false.
            val incl = it.field("PriceIncludesTax")?.takeIf { n -> n.isBoolean }?.booleanValue() ?: false
            // The name falls back from ProductName to Description to an empty string.
            OrderLine(
                productId = it.uuid("ProductId") ?: EMPTY_UUID,
                name = it.str("ProductName") ?: it.str("Description") ?: "",
                quantity = qty, unitPrice = price,
                notes = it.str("Notes"),
                // Falls back to OrderLine.afterTax when the wire carries no SubTotalAfterTax.
                subTotalAfterTax = it.dec("SubTotalAfterTax")
                    ?: OrderLine.afterTax(qty, price, tax, incl, disc),
                tax = tax, priceIncludesTax = incl, discount = disc,
                // Prefer the line `LineId`; fall back to `LineItemId`.
                lineId = it.uuid("LineId") ?: it.uuid("LineItemId"),
                options = it.lineOptions(qty),
                // Trimmed; blank ⇒ null.
                spokenName = it.str("SpokenName")?.trim()?.ifEmpty { null },
            )
        } ?: emptyList()

    /**
     * Converts model records to and from JSON objects with PascalCase keys. Each encoder and decoder
     * pair must use the same key names, or a value written by one is dropped or replaced by a default
     * in the other.
     */
    // Add-on descriptions of an order line; a per-unit quantity above one is appended as " xN".
    private fun JsonNode.lineOptions(lineQuantity: BigDecimal): List<String> {
        // Reads the line's AddOnItems array; missing or non-array gives no options.
        val items = field("AddOnItems")?.takeIf { it.isArray } ?: return emptyList()
        // mapNotNull drops add-ons whose description is missing or blank after trimming.
        return items.mapNotNull { item ->
            val description = item.str("Description")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // A missing add-on Quantity counts as one.
            var quantity = item.dec("Quantity") ?: BigDecimal.ONE
            // The add-on quantity on the wire is taken as a total across the line. It is divided
            // by the line quantity to two decimals, half-up. A zero or negative line quantity
            // skips the division.
            if (lineQuantity.signum() > 0) {
                // Example: add-on 6 on a line of 4 gives 1.50; add-on 1 on a line of 3 gives 0.33.
                quantity = quantity.divide(lineQuantity, 2, RoundingMode.HALF_UP)
            }
            // Only per-unit quantities above one get a suffix, so 1.00 and 0.33 leave the
            // description bare.
            if (quantity > BigDecimal.ONE) {
                // stripTrailingZeros and toPlainString turn 1.50 into "x1.5" and 2.00 into "x2".
                description + " x" + quantity.stripTrailingZeros().toPlainString()
            } else {
                description
            }
        }
    }

    /**
     * Decodes a delivery task; only DeliveryTaskId is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeDeliveryTask(json: String): DeliveryTask {
        val node = mapper.readTree(json)
        // Status tolerates unknown names (Pending) and FulfillmentType falls back to Pickup;
        // CodAmount defaults to zero.
        return DeliveryTask(
            deliveryTaskId = checkNotNull(node.uuid("DeliveryTaskId")) { "DeliveryTask.DeliveryTaskId missing" },
            orderRequestId = node.uuid("OrderRequestId") ?: EMPTY_UUID,
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            status = node.str("Status")?.let { runCatching { OrderRequestStatus.valueOf(it) }.getOrNull() }
                ?: OrderRequestStatus.Pending,
            fulfillmentType = node.str("FulfillmentType")
                ?.let { runCatching { OrderRequestFulfillmentType.valueOf(it) }.getOrNull() }
                ?: OrderRequestFulfillmentType.Pickup,
            riderId = node.uuid("RiderId"),
            riderName = node.str("RiderName"),
            riderPhone = node.str("RiderPhone"),
            codAmount = node.dec("CodAmount") ?: BigDecimal.ZERO,
            codCollected = node.bool("CodCollected"),
            paymentMethod = node.str("PaymentMethod"),
            assignedAt = node.odt("AssignedAt"),
            dispatchedAt = node.odt("DispatchedAt"),
            deliveredAt = node.odt("DeliveredAt"),
        )
    }

    /**
     * Catalogs write validity dates, store ids, period windows and sync keys.
     */
    fun encodeCatalog(c: Catalog): String {
        // The local name shadows the object's mapper but refers to the same instance.
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("CatalogId", c.catalogId.toString())
        // AllowUnlisted is always written; the decoder defaults it to true only when the key is
        // missing.
        node.put("AllowUnlisted", c.allowUnlisted)
        node.put("Name", c.name)
        node.put("Code", c.code)
        node.put("IsDiscontinued", c.isDiscontinued)
        node.putDate("ValidFrom", c.validFrom)
        // ValidUntil may be JSON null for an open-ended catalog.
        node.putDate("ValidUntil", c.validUntil)
        // Store ids go out as an array of GUID strings.
        node.putGuidArray("Stores", c.stores)
        // Each period writes weekday names and optional start and end times.
        node.putPeriods("Periods", c.periods)
        // Sync keys close the object.
        putSync(node, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a Catalog; only the id is required.
     */
    fun decodeCatalog(json: String): Catalog {
        val node = mapper.readTree(json)
        // A missing ValidFrom becomes JSON_EPOCH_DATE, so a catalog without a start date reads as
        // valid from that date.
        return Catalog(
            catalogId = checkNotNull(node.uuid("CatalogId")) { "Catalog.CatalogId missing" },
            name = node.str("Name") ?: "",
            code = node.str("Code") ?: "",
            isDiscontinued = node.bool("IsDiscontinued"),
            validFrom = node.date("ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = node.date("ValidUntil"),
            stores = node.guidList("Stores"),
            periods = node.periods("Periods"),
            allowUnlisted = node.boolOrNull("AllowUnlisted") ?: true,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Links one product to one catalog with an optional override price.
     */
    fun encodeProductCatalog(p: ProductCatalog): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("ProductCatalogId", p.productCatalogId.toString())
        node.put("CatalogId", p.catalogId.toString())
        node.put("ProductId", p.productId.toString())
        // Selling may be JSON null and decodes back to null.
        node.putDec("Selling", p.selling)
        node.put("Code", p.code)
        node.put("IsDiscontinued", p.isDiscontinued)
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a ProductCatalog; only its own id is required.
     */
    fun decodeProductCatalog(json: String): ProductCatalog {
        val node = mapper.readTree(json)
        // CatalogId and ProductId fall back to EMPTY_UUID when absent.
        return ProductCatalog(
            productCatalogId = checkNotNull(node.uuid("ProductCatalogId")) {
                "ProductCatalog.ProductCatalogId missing"
            },
            catalogId = node.uuid("CatalogId") ?: EMPTY_UUID,
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            selling = node.dec("Selling"),
            code = node.str("Code") ?: "",
            isDiscontinued = node.bool("IsDiscontinued"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Pricing tiers write validity, customer tier names and store ids.
     */
    fun encodePricingTier(t: PricingTier): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("PricingTierId", t.pricingTierId.toString())
        node.put("Name", t.name)
        node.put("Code", t.code)
        node.put("IsDiscontinued", t.isDiscontinued)
        node.putDate("ValidFrom", t.validFrom)
        node.putDate("ValidUntil", t.validUntil)
        // CustomerTiers is a plain string array read back by strList.
        node.putStrArray("CustomerTiers", t.customerTiers)
        node.putGuidArray("Stores", t.stores)
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a PricingTier; only its id is required.
     */
    fun decodePricingTier(json: String): PricingTier {
        val node = mapper.readTree(json)
        // ValidFrom falls back to JSON_EPOCH_DATE and ValidUntil stays nullable.
        return PricingTier(
            pricingTierId = checkNotNull(node.uuid("PricingTierId")) { "PricingTier.PricingTierId missing" },
            name = node.str("Name") ?: "",
            code = node.str("Code") ?: "",
            isDiscontinued = node.bool("IsDiscontinued"),
            validFrom = node.date("ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = node.date("ValidUntil"),
            customerTiers = node.strList("CustomerTiers"),
            stores = node.guidList("Stores"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * A Price ties a store, a pricing tier and a product together for a date range.
     */
    fun encodePrice(p: Price): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("PriceId", p.priceId.toString())
        // The three linked ids are non-null in the model and written directly.
        node.put("StoreId", p.storeId.toString())
        node.put("PricingTierId", p.pricingTierId.toString())
        node.put("ProductId", p.productId.toString())
        node.putDate("ValidFrom", p.validFrom)
        node.putDate("ValidUntil", p.validUntil)
        // Selling is written as-is; the decoder turns null into zero.
        node.putDec("Selling", p.selling)
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a Price; only PriceId is required.
     */
    fun decodePrice(json: String): Price {
        val node = mapper.readTree(json)
        // Missing linked ids fall back to EMPTY_UUID.
        return Price(
            priceId = checkNotNull(node.uuid("PriceId")) { "Price.PriceId missing" },
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            pricingTierId = node.uuid("PricingTierId") ?: EMPTY_UUID,
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            validFrom = node.date("ValidFrom") ?: JSON_EPOCH_DATE,
            validUntil = node.date("ValidUntil"),
            selling = node.dec("Selling") ?: BigDecimal.ZERO,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Membership tiers carry a discount percentage and a points multiplier.
     */
    fun encodeMembershipTier(t: MembershipTier): String {
        val mapper = JsonCodec.mapper
        val node = mapper.createObjectNode()
        node.put("MembershipTierId", t.membershipTierId.toString())
        node.put("Code", t.code)
        node.put("Name", t.name)
        node.putDec("DiscountPercentage", t.discountPercentage)
        // PointsMultiplier decodes null to one, DiscountPercentage to zero.
        node.putDec("PointsMultiplier", t.pointsMultiplier)
        node.put("IsDiscontinued", t.isDiscontinued)
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * Decodes a MembershipTier; only its id is required.
     */
    fun decodeMembershipTier(json: String): MembershipTier {
        val node = mapper.readTree(json)
        // Code and Name fall back to empty strings.
        return MembershipTier(
            membershipTierId = checkNotNull(node.uuid("MembershipTierId")) {
                "MembershipTier.MembershipTierId missing"
            },
            code = node.str("Code") ?: "",
            name = node.str("Name") ?: "",
            discountPercentage = node.dec("DiscountPercentage") ?: BigDecimal.ZERO,
            pointsMultiplier = node.dec("PointsMultiplier") ?: BigDecimal.ONE,
            isDiscontinued = node.bool("IsDiscontinued"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Each entity is built by hand into an ObjectNode with literal PascalCase keys, so the mapper's
     * naming and visibility settings do not shape these payloads. Decoding walks the tree key by key,
     * and encode and decode must use the same key spellings.
     */
    // ---------------------------------------------------------------------- InsurancePanel

    fun encodeInsurancePanel(p: InsurancePanel): String = mapper.run {
        // Inside mapper.run, this is the mapper, so createObjectNode and writeValueAsString are
        // its members and the last expression is the return value.
        val node = createObjectNode()
        node.put("InsurancePanelId", p.insurancePanelId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        // PriceTier is a nullable string.
        node.putStr("PriceTier", p.priceTier)
        // IsActive defaults to true on read when the key is missing.
        node.put("IsActive", p.isActive)
        // Sync keys are written before the tree is serialised.
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        writeValueAsString(node)
    }

    /**
     * Same run form: readTree comes from the mapper and the constructed InsurancePanel is the
     * result.
     */
    fun decodeInsurancePanel(json: String): InsurancePanel = mapper.run {
        // Parses once; a missing InsurancePanelId throws.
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
        // Customers write identity, tier, balance and consent fields, then sync keys.
        val node = createObjectNode()
        node.put("CustomerId", c.customerId.toString())
        // No, Name, Telephone, Category, Tier and MembershipTier are non-null strings; each
        // decodes to an empty string when absent.
        node.put("No", c.no)
        node.put("Name", c.name)
        node.put("Telephone", c.telephone)
        node.put("Category", c.category)
        node.put("Tier", c.tier)
        // MembershipTier is the tier name, while MembershipTierId below is its optional link.
        node.put("MembershipTier", c.membershipTier)
        node.putGuid("MembershipTierId", c.membershipTierId)
        // LoyaltyPointsBalance and CurrentArBalance decode null to zero.
        node.putDec("LoyaltyPointsBalance", c.loyaltyPointsBalance)
        node.putDec("CurrentArBalance", c.currentArBalance)
        // Since is a nullable date.
        node.putDate("Since", c.since)
        // TotalVisits decodes to 0 when absent.
        node.put("TotalVisits", c.totalVisits)
        node.putDec("LifetimeValue", c.lifetimeValue)
        node.putOdt("LastPurchaseAt", c.lastPurchaseAt)
        // IcNumber, PassportNumber, NationalId and NationalIdType are nullable strings.
        node.put("IcNumber", c.icNumber)
        node.put("PassportNumber", c.passportNumber)
        node.put("NationalId", c.nationalId)
        node.put("NationalIdType", c.nationalIdType)
        // DateOfBirth is a nullable date.
        node.putDate("DateOfBirth", c.dateOfBirth)
        // The consent flag and its timestamp are kept separately, so a consent without a time
        // decodes with a null timestamp.
        node.put("PdpaConsentGiven", c.pdpaConsentGiven)
        node.putOdt("PdpaConsentTimestamp", c.pdpaConsentTimestamp)
        node.put("IsDiscontinued", c.isDiscontinued)
        // Sync keys close the object.
        putSync(node, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        writeValueAsString(node)
    }

    /**
     * Decodes a Customer through mapper.run; only CustomerId is required.
     */
    fun decodeCustomer(json: String): Customer = mapper.run {
        val n = readTree(json)
        // All defaults are applied per field in the constructor call.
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
        // Coupons write validity, eligibility lists and daily limits; no sync keys.
        val node = createObjectNode()
        node.put("CouponId", c.couponId.toString())
        node.put("Name", c.name)
        node.put("Code", c.code)
        // ValidFrom may be JSON null here but decodes to JSON_EPOCH_DATE.
        node.putDate("ValidFrom", c.validFrom)
        node.putDate("ValidUntil", c.validUntil)
        // Stores, Products and Customers are GUID arrays; the category and tier lists are plain
        // strings.
        node.putGuidArray("Stores", c.stores)
        // Each daily limit carries a name, weekday names, optional times and an optional MaxCount.
        node.putDailyLimits("CouponDailyLimits", c.couponDailyLimits)
        // MaxUsageLimit is explicit null when unset and decodes back to null.
        if (c.maxUsageLimit == null) node.putNull("MaxUsageLimit") else node.put("MaxUsageLimit", c.maxUsageLimit)
        node.put("IsDiscontinued", c.isDiscontinued)
        // Percentage and Value are both nullable decimals and stay null through the round trip.
        node.putDec("Percentage", c.percentage)
        node.putDec("Value", c.value)
        // The three attach and show flags default to false when missing.
        node.put("AttachToReceipt", c.attachToReceipt)
        node.put("AttachToProduct", c.attachToProduct)
        node.put("ShowWithoutCode", c.showWithoutCode)
        // MinReceiptAmount and MaxProductQuantity stay nullable.
        node.putDec("MinReceiptAmount", c.minReceiptAmount)
        node.putDec("MaxProductQuantity", c.maxProductQuantity)
        node.putGuidArray("Products", c.products)
        node.putStrArray("ProductCategories", c.productCategories)
        node.putGuidArray("Customers", c.customers)
        node.putStrArray("CustomerTiers", c.customerTiers)
        node.putStrArray("CustomerCategories", c.customerCategories)
        // Serialises the finished coupon.
        writeValueAsString(node)
    }

    /**
     * Decodes a Coupon; only CouponId is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeCoupon(json: String): Coupon = mapper.run {
        // Parses once inside mapper.run.
        val n = readTree(json)
        // ValidFrom falls back to JSON_EPOCH_DATE; lists fall back to empty.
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
        // Return policies write inclusion and exclusion lists, the allowed elapse as a time span,
        // payment rules and approval limits.
        val node = createObjectNode()
        node.put("ReturnPolicyId", p.returnPolicyId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        // Description decodes to an empty string when absent.
        node.put("Description", p.description)
        node.putStrArray("IncludedCategories", p.includedCategories)
        node.putStrArray("ExcludedCategories", p.excludedCategories)
        node.putGuidArray("IncludedProducts", p.includedProducts)
        node.putGuidArray("ExcludedProducts", p.excludedProducts)
        // Copied to a local so the null check narrows it for encodeTimeSpan.
        val elapse = p.allowedElapse
        // Written as "[-][d.]HH:mm:ss". For example, 2 days 3 hours becomes "2.03:00:00" and 36
        // hours becomes "1.12:00:00"; a null elapse is explicit null.
        if (elapse == null) node.putNull("AllowedElapse") else node.put("AllowedElapse", encodeTimeSpan(elapse))
        // Order is a decimal and decodes null to zero.
        node.putDec("Order", p.order)
        node.put("IsDiscontinued", p.isDiscontinued)
        node.put("IsDefault", p.isDefault)
        node.put("AllowCashReturn", p.allowCashReturn)
        node.put("AllowCardReturn", p.allowCardReturn)
        node.put("AllowLoyaltyPoints", p.allowLoyaltyPoints)
        node.put("AllowReplacement", p.allowReplacement)
        node.put("AllowOtherProductReplacement", p.allowOtherProductReplacement)
        // AllowedPaymentTypeIds is a GUID array.
        node.putGuidArray("AllowedPaymentTypeIds", p.allowedPaymentTypeIds)
        node.put("RequireApproval", p.requireApproval)
        // ApprovalThreshold and MaxRefundAmount stay nullable.
        node.putDec("ApprovalThreshold", p.approvalThreshold)
        node.putDec("MaxRefundAmount", p.maxRefundAmount)
        // Return policies carry no sync keys.
        writeValueAsString(node)
    }

    /**
     * Decodes a ReturnPolicy; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeReturnPolicy(json: String): ReturnPolicy = mapper.run {
        // Parses once inside mapper.run.
        val n = readTree(json)
        // AllowedElapse goes through decodeTimeSpan, so malformed text such as "12:30" quietly
        // becomes null.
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
        // Promotions write eligibility lists, time windows, gift rules and the full rule list,
        // then stacking and channel limits.
        val node = createObjectNode()
        node.put("PromotionId", p.promotionId.toString())
        node.put("Name", p.name)
        node.put("Code", p.code)
        // ValidFrom may be JSON null but decodes to JSON_EPOCH_DATE.
        node.putDate("ValidFrom", p.validFrom)
        node.putDate("ValidUntil", p.validUntil)
        node.putGuidArray("Stores", p.stores)
        node.put("IsDiscontinued", p.isDiscontinued)
        // Percentage and Value stay nullable.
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
        // Periods use the same writer as catalogs.
        node.putPeriods("Periods", p.periods)
        // Gift rules go through putGiftRules; the condition type is written by name.
        node.putGiftRules("GiftRules", p.giftRules)
        // Each rule object carries every rule-type field, whichever type it is.
        node.putPromotionRules("Rules", p.rules)
        // StackingMode is written by name and decoded case-insensitively with BestOnly as
        // fallback.
        node.put("StackingMode", p.stackingMode.name)
        // Priority decodes to 0 when absent.
        node.put("Priority", p.priority)
        node.putGuidArray("ExcludedPromotionIds", p.excludedPromotionIds)
        // MaxRedemptionsPerCustomer is explicit null when unlimited.
        if (p.maxRedemptionsPerCustomer == null) node.putNull("MaxRedemptionsPerCustomer") else node.put("MaxRedemptionsPerCustomer", p.maxRedemptionsPerCustomer)
        // Channels and DeliveryModes are written as enum names; the decoder also accepts ordinal
        // indexes.
        node.putEnumArray("Channels", p.channels)
        node.putEnumArray("DeliveryModes", p.deliveryModes)
        // Promotions carry no sync keys.
        writeValueAsString(node)
    }

    // Converts model objects to and from their JSON wire form.
    fun decodePromotion(json: String): Promotion {
        // Parses once; only PromotionId is required.
        val n = mapper.readTree(json)
        // Lists default to empty, and Channels and DeliveryModes are resolved element by element
        // below.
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
                    // JSON null elements are dropped from the channel list.
                    v.isNull -> null
                    // A number is an index into values(), the ordinal, not cs; an index past the
                    // end gives null and is dropped, so 7 with fewer entries vanishes.
                    v.isNumber -> OrderChannel.values().getOrNull(v.asInt())
                    else -> OrderChannel.values().firstOrNull { it.name.equals(v.asText(), true) }
                }
            }.orEmpty(),
            deliveryModes = n.field("DeliveryModes")?.takeIf { it.isArray }?.mapNotNull { v ->
                when {
                    // Null delivery modes are dropped the same way.
                    v.isNull -> null
                    // Numeric delivery modes are ordinals too; text is matched by name ignoring
                    // case.
                    v.isNumber -> DeliveryOptions.values().getOrNull(v.asInt())
                    else -> DeliveryOptions.values().firstOrNull { it.name.equals(v.asText(), true) }
                }
            }.orEmpty()
        )
    }

    /* ---------- Loyalty ---------- */

    fun encodeLoyaltyProgram(p: LoyaltyProgram): String {
        // Loyalty programs write earn and redemption parameters and an effective date range.
        val o = mapper.createObjectNode()
        o.put("LoyaltyProgramId", p.loyaltyProgramId.toString())
        // Several puts share a line; the order affects only the output key order.
        o.put("ProgramCode", p.programCode); o.put("Name", p.name); o.put("IsDiscontinued", p.isDiscontinued)
        // PointsPerCurrency, SpendAmount and PointsAwarded each decode null to one.
        o.putDec("PointsPerCurrency", p.pointsPerCurrency); o.putDec("SpendAmount", p.spendAmount)
        o.putDec("PointsAwarded", p.pointsAwarded)
        // RedemptionValuePerPoint decodes null to 0.01 and MaximumRedeemPercentage to 100.
        o.putDec("RedemptionValuePerPoint", p.redemptionValuePerPoint)
        o.putDec("MinimumRedemptionPoints", p.minimumRedemptionPoints)
        o.putDec("MaximumRedeemPercentage", p.maximumRedeemPercentage)
        // Both effective dates are nullable.
        o.putDate("EffectiveDateFrom", p.effectiveDateFrom); o.putDate("EffectiveDateUntil", p.effectiveDateUntil)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a LoyaltyProgram; only its id is required.
     */
    fun decodeLoyaltyProgram(json: String): LoyaltyProgram {
        val n = mapper.readTree(json)
        // The non-null decimals take the fallbacks noted on the encoder.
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

    /**
     * Earn rules attach a multiplier to a product, a category or neither.
     */
    fun encodeLoyaltyEarnRule(r: LoyaltyEarnRule): String {
        val o = mapper.createObjectNode()
        o.put("LoyaltyEarnRuleId", r.loyaltyEarnRuleId.toString()); o.put("Name", r.name)
        // ProductId and Category are both nullable and decode back to null.
        o.putGuid("ProductId", r.productId); o.put("Category", r.category)
        // Multiplier decodes null to one.
        o.putDec("Multiplier", r.multiplier)
        o.putDate("EffectiveDateFrom", r.effectiveDateFrom); o.putDate("EffectiveDateUntil", r.effectiveDateUntil)
        o.put("IsDiscontinued", r.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a LoyaltyEarnRule; only its id is required.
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
     * Coupon usage rows write every id as a plain string because none is nullable in the model.
     */
    fun encodeCouponUsage(u: CouponUsage): String {
        val o = mapper.createObjectNode()
        o.put("CouponUsageId", u.couponUsageId.toString()); o.put("CouponId", u.couponId.toString())
        // Date may be JSON null here but decodes to JSON_EPOCH_DATE; Timestamp stays nullable.
        o.put("Code", u.code); o.putDate("Date", u.date); o.putOdt("Timestamp", u.timestamp)
        o.put("CustomerId", u.customerId.toString()); o.put("TillId", u.tillId.toString())
        o.put("TicketNo", u.ticketNo); o.put("TillNo", u.tillNo); o.put("TicketId", u.ticketId.toString())
        o.put("ReceiptId", u.receiptId.toString()); o.put("CashierId", u.cashierId.toString())
        // Amount decodes null to zero.
        o.putDec("Amount", u.amount); o.put("IsDiscontinued", u.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a CouponUsage; only its own id is required, and other ids fall back to EMPTY_UUID.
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

    /**
     * Promotion redemptions link a promotion, a customer and a ticket with the discount given.
     */
    fun encodePromotionRedemption(r: PromotionRedemption): String {
        val o = mapper.createObjectNode()
        o.put("PromotionRedemptionId", r.promotionRedemptionId.toString())
        o.put("PromotionId", r.promotionId.toString()); o.put("CustomerId", r.customerId.toString())
        o.putDate("Date", r.date); o.put("TicketId", r.ticketId.toString()); o.put("TicketNo", r.ticketNo)
        // DiscountAmount decodes null to zero; Timestamp stays nullable.
        o.putDec("DiscountAmount", r.discountAmount); o.putOdt("Timestamp", r.timestamp)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a PromotionRedemption; only its own id is required.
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
        // Upsell pairings write the trigger, the suggested product and the display and validity
        // settings.
        val o = mapper.createObjectNode()
        o.put("UpsellPairingId", p.upsellPairingId.toString())
        // TriggerType is written by name and decoded case-insensitively with Product as fallback.
        o.put("TriggerType", p.triggerType.name)
        o.putGuid("TriggerProductId", p.triggerProductId)
        o.putStr("TriggerProductName", p.triggerProductName)
        o.putStr("TriggerCategory", p.triggerCategory)
        // SuggestProductId is non-null and decodes missing to EMPTY_UUID.
        o.put("SuggestProductId", p.suggestProductId.toString())
        o.putStr("SuggestProductName", p.suggestProductName)
        o.putGuid("PromotionId", p.promotionId)
        o.putStr("Script", p.script)
        o.putStr("DisplayReason", p.displayReason)
        // Priority decodes to 0 when absent.
        o.put("Priority", p.priority)
        o.put("IsActive", p.isActive)
        // Channels are plain strings here, not enum names.
        o.putStrArray("Channels", p.channels)
        o.putDate("ValidFrom", p.validFrom)
        o.putDate("ValidTo", p.validTo)
        // StayUntilCheckout decodes to true when missing, as does IsActive.
        o.put("StayUntilCheckout", p.stayUntilCheckout)
        return mapper.writeValueAsString(o)
    }

    // ---------- UpsellPairing ----------

    @Throws(JsonProcessingException::class)
    fun decodeUpsellPairing(json: String): UpsellPairing {
        // Parses once; only UpsellPairingId is required.
        val n = mapper.readTree(json)
        // ValidFrom and ValidTo both stay nullable.
        return UpsellPairing(
            upsellPairingId = n.uuid("UpsellPairingId") ?: error("UpsellPairing.UpsellPairingId missing"),
            triggerType = enumOrFirst(n.str("TriggerType"), UpsellTriggerType.entries, UpsellTriggerType.Product),
            triggerProductId = n.uuid("TriggerProductId"),
            triggerProductName = n.str("TriggerProductName"),
            triggerCategory = n.str("TriggerCategory"),
            suggestProductId = n.uuid("SuggestProductId") ?: EMPTY_UUID,
            suggestProductName = n.str("SuggestProductName"),
            promotionId = n.uuid("PromotionId"),
            script = n.str("Script"),
            displayReason = n.str("DisplayReason"),
            priority = n.intOrNull("Priority") ?: 0,
            isActive = n.bool("IsActive", true),
            channels = n.strList("Channels"),
            validFrom = n.date("ValidFrom"),
            validTo = n.date("ValidTo"),
            stayUntilCheckout = n.bool("StayUntilCheckout", true),
        )
    }

    // ---------- UpsellEvent ----------

    @Throws(JsonProcessingException::class)
    fun encodeUpsellEvent(e: UpsellEvent): String {
        // Upsell events record one suggestion and its outcome.
        val n = mapper.createObjectNode()
        n.put("UpsellEventId", e.upsellEventId.toString())
        n.put("TicketId", e.ticketId.toString())
        n.put("StoreId", e.storeId.toString())
        n.put("TillId", e.tillId.toString())
        // CashierId is a plain string here, not a GUID.
        n.put("CashierId", e.cashierId)
        n.putGuid("CustomerId", e.customerId)
        n.putDate("BusinessDate", e.businessDate)
        // Timestamp is nullable and decodes back to null.
        n.putOdt("Timestamp", e.timestamp)
        n.put("SuggestedProductId", e.suggestedProductId.toString())
        n.put("SuggestedProductName", e.suggestedProductName)
        // SourceType and Outcome decode case-insensitively with Pairing and Shown as fallbacks.
        n.put("SourceType", e.sourceType.name)
        n.put("SourceId", e.sourceId.toString())
        n.put("Outcome", e.outcome.name)
        // Revenue stays nullable.
        n.putDec("Revenue", e.revenue)
        n.put("Channel", e.channel)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodeUpsellEvent(json: String): UpsellEvent {
        // Parses once; only UpsellEventId is required.
        val n = mapper.readTree(json)
        // BusinessDate falls back to JSON_EPOCH_DATE; Channel to an empty string.
        return UpsellEvent(
            upsellEventId = n.uuid("UpsellEventId") ?: error("UpsellEvent.UpsellEventId missing"),
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            tillId = n.uuid("TillId") ?: EMPTY_UUID,
            cashierId = n.str("CashierId") ?: "",
            customerId = n.uuid("CustomerId"),
            businessDate = n.date("BusinessDate") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp"),
            suggestedProductId = n.uuid("SuggestedProductId") ?: EMPTY_UUID,
            suggestedProductName = n.str("SuggestedProductName") ?: "",
            sourceType = enumOrFirst(n.str("SourceType"), UpsellSourceType.entries, UpsellSourceType.Pairing),
            sourceId = n.uuid("SourceId") ?: EMPTY_UUID,
            outcome = enumOrFirst(n.str("Outcome"), UpsellOutcome.entries, UpsellOutcome.Shown),
            revenue = n.dec("Revenue"),
            channel = n.str("Channel") ?: "",
        )
    }

    // ---------- PaymentAuditLog ----------

    @Throws(JsonProcessingException::class)
    fun encodePaymentAuditLog(a: PaymentAuditLog): String {
        // Payment audit rows record a status transition with its source and optional supervisor.
        val n = mapper.createObjectNode()
        n.put("PaymentAuditLogId", a.paymentAuditLogId.toString())
        n.put("PaymentId", a.paymentId.toString())
        // FromStatus, ToStatus, Source, ReferenceNo, SupervisorName and Reason are strings that
        // decode to empty when absent.
        n.put("FromStatus", a.fromStatus)
        n.put("ToStatus", a.toStatus)
        n.put("Source", a.source)
        n.put("ReferenceNo", a.referenceNo)
        n.putGuid("SupervisorId", a.supervisorId)
        n.put("SupervisorName", a.supervisorName)
        n.put("Reason", a.reason)
        // GatewayResponseJson is stored as a string value, so any JSON inside it is escaped, not
        // nested.
        n.putStr("GatewayResponseJson", a.gatewayResponseJson)
        n.putOdt("Timestamp", a.timestamp)
        // Sync keys close the object.
        putSync(n, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodePaymentAuditLog(json: String): PaymentAuditLog {
        // Parses once; only PaymentAuditLogId is required.
        val n = mapper.readTree(json)
        // This decoder wraps the sync enums in runCatching, so unknown names fall back to Synced
        // and None instead of throwing.
        return PaymentAuditLog(
            paymentAuditLogId = n.uuid("PaymentAuditLogId") ?: error("PaymentAuditLog.PaymentAuditLogId missing"),
            paymentId = n.uuid("PaymentId") ?: EMPTY_UUID,
            fromStatus = n.str("FromStatus") ?: "",
            toStatus = n.str("ToStatus") ?: "",
            source = n.str("Source") ?: "",
            referenceNo = n.str("ReferenceNo") ?: "",
            supervisorId = n.uuid("SupervisorId"),
            supervisorName = n.str("SupervisorName") ?: "",
            reason = n.str("Reason") ?: "",
            gatewayResponseJson = n.str("GatewayResponseJson"),
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            syncStatus = n.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    // ---------- LoyaltyProgramPoint ----------

    @Throws(JsonProcessingException::class)
    fun encodeLoyaltyProgramPoint(p: LoyaltyProgramPoint): String {
        // Loyalty point rows record points in, points out and the balance after.
        val n = mapper.createObjectNode()
        n.put("LoyaltyProgramPointId", p.loyaltyProgramPointId.toString())
        n.put("LoyaltyProgramId", p.loyaltyProgramId.toString())
        n.put("CustomerId", p.customerId.toString())
        n.put("ProgramCode", p.programCode)
        n.put("TicketNo", p.ticketNo)
        // TicketId may be JSON null.
        n.putGuid("TicketId", p.ticketId)
        // PointsIn, PointsOut and BalanceAfter decode null to zero.
        n.putDec("PointsIn", p.pointsIn)
        n.putDec("PointsOut", p.pointsOut)
        n.putDec("BalanceAfter", p.balanceAfter)
        n.put("ReferenceNo", p.referenceNo)
        n.put("Remarks", p.remarks)
        n.putDate("Date", p.date)
        n.putOdt("Timestamp", p.timestamp)
        // Sync keys close the object.
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodeLoyaltyProgramPoint(json: String): LoyaltyProgramPoint {
        // Parses once; only its own id is required.
        val n = mapper.readTree(json)
        // Date and Timestamp fall back to the epoch constants.
        return LoyaltyProgramPoint(
            loyaltyProgramPointId = n.uuid("LoyaltyProgramPointId") ?: error("LoyaltyProgramPoint.LoyaltyProgramPointId missing"),
            loyaltyProgramId = n.uuid("LoyaltyProgramId") ?: EMPTY_UUID,
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            programCode = n.str("ProgramCode") ?: "",
            ticketNo = n.str("TicketNo") ?: "",
            ticketId = n.uuid("TicketId"),
            pointsIn = n.dec("PointsIn") ?: BigDecimal.ZERO,
            pointsOut = n.dec("PointsOut") ?: BigDecimal.ZERO,
            balanceAfter = n.dec("BalanceAfter") ?: BigDecimal.ZERO,
            referenceNo = n.str("ReferenceNo") ?: "",
            remarks = n.str("Remarks") ?: "",
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    // ---------- ticket line items ----------

    fun encodeLineItem(li: LineItem): String {
        // A standalone line item uses the same writer as the Items arrays of tickets and receipts,
        // so both shapes are identical.
        val n = mapper.createObjectNode()
        // writeLineItem adds every line key, including sync keys, to the fresh node.
        n.writeLineItem(li)
        return mapper.writeValueAsString(n)
    }

    fun decodeLineItem(json: String): LineItem {
        // Parses once and hands the root to readLineItem.
        val n = mapper.readTree(json)
        // readLineItem never throws for a missing id; it uses EMPTY_UUID instead.
        return n.readLineItem()
    }

    // ---------- payment lines ----------

    fun encodePayment(p: Payment): String {
        // Standalone payments share writePayment with the Payments arrays of tickets and receipts.
        val n = mapper.createObjectNode()
        writePayment(n, p)
        return mapper.writeValueAsString(n)
    }

    fun decodePayment(json: String): Payment {
        // Parses once and hands the root to readPayment.
        val n = mapper.readTree(json)
        // As with line items, missing ids become EMPTY_UUID rather than an error.
        return readPayment(n)
    }

    /**
     * Maps receipts to and from JSON objects with PascalCase keys. Decoding tolerates missing keys by
     * filling defaults.
     */
    // ===== Receipt =====

    fun encodeReceipt(r: Receipt): String {
        // Receipts write header, voucher, promotion, loyalty, service, pharmacy and vehicle
        // fields, then items, payments, charges, totals and sync keys.
        val o = mapper.createObjectNode()
        o.put("ReceiptId", r.receiptId.toString())
        o.putGuid("ParentTicketId", r.parentTicketId)
        // SplitMethod is written by name or as null; the decoder also accepts a numeric cs.
        putEnumName(o, "SplitMethod", r.splitMethod)
        // GuestNo and GuestCount are explicit null when unset.
        o.putInt("GuestNo", r.guestNo)
        o.putInt("GuestCount", r.guestCount)
        o.putGuid("TableSessionId", r.tableSessionId)
        o.putGuid("ReferrerId", r.referrerId)
        o.putStr("ReferrerName", r.referrerName)
        o.putGuid("VoucherId", r.voucherId)
        // VoucherCode decodes to an empty string when absent, and VoucherId to EMPTY_UUID.
        o.put("VoucherCode", r.voucherCode)
        o.putDec("VoucherDiscountAmount", r.voucherDiscountAmount)
        // Each promotion discount carries PromotionId, Name and Amount.
        o.putPromotionDiscounts("PromotionDiscounts", r.promotionDiscounts)
        o.put("No", r.no)
        // CashierId, TicketId, TillId, StoreId, DeviceId and CustomerId are non-null and written
        // with toString.
        o.put("CashierId", r.cashierId.toString())
        o.putStr("Cashier", r.cashier)
        o.put("TicketId", r.ticketId.toString())
        o.put("TicketNo", r.ticketNo)
        // OperationId is omitted, not nulled, when absent; the decoder reads both the same way.
        r.operationId?.let { o.put("OperationId", it.toString()) }
        o.put("TillId", r.tillId.toString())
        o.put("TillNo", r.tillNo)
        o.put("StoreId", r.storeId.toString())
        o.put("DeviceId", r.deviceId.toString())
        o.put("CustomerName", r.customerName)
        o.put("CustomerId", r.customerId.toString())
        o.putStr("CustomerTaxId", r.customerTaxId)
        // MembershipTierAtSale decodes to an empty string when absent.
        o.put("MembershipTierAtSale", r.membershipTierAtSale)
        o.putDec("LoyaltyPointsEarned", r.loyaltyPointsEarned)
        o.putDec("LoyaltyPointsRedeemed", r.loyaltyPointsRedeemed)
        // LoyaltyPointsBalanceAtSale stays nullable, while earned and redeemed points decode null
        // to zero.
        o.putDec("LoyaltyPointsBalanceAtSale", r.loyaltyPointsBalanceAtSale)
        // put returns the node, which is never null, so the elvis branch runs only when the
        // duration itself is null and then writes explicit null.
        r.buildDurationSeconds?.let { o.put("BuildDurationSeconds", it) } ?: o.putNull("BuildDurationSeconds")
        o.putGuid("ServiceAppointmentId", r.serviceAppointmentId)
        o.putDec("TipAmount", r.tipAmount)
        o.putGuid("TipEmployeeId", r.tipEmployeeId)
        // The key is DepositApplied; the decoder also accepts ServiceDepositApplied and otherwise
        // uses zero.
        o.putDec("DepositApplied", r.serviceDepositApplied)
        // Status uses exact valueOf on read with New as fallback.
        o.put("Status", r.status.name)
        o.putDate("Date", r.date)
        o.putOdt("Timestamp", r.timestamp)
        // Pharmacist authorization fields are optional strings and ids.
        o.putGuid("AuthorizingPharmacistId", r.authorizingPharmacistId)
        o.putStr("AuthorizingPharmacistName", r.authorizingPharmacistName)
        o.putStr("AuthorizingPharmacistLicenseNo", r.authorizingPharmacistLicenseNo)
        o.putGuid("VehicleId", r.vehicleId)
        o.putStr("VehiclePlateNo", r.vehiclePlateNo)
        // OdometerAtService is explicit null when unknown, using the same let-elvis pattern.
        r.odometerAtService?.let { o.put("OdometerAtService", it) } ?: o.putNull("OdometerAtService")
        o.putOdt("DroppedOffAt", r.droppedOffAt)
        o.putOdt("PromisedAt", r.promisedAt)
        o.putOdt("PickedUpAt", r.pickedUpAt)
        // Items, payments and charges each get their own array, written in list order.
        o.putLineItems("Items", r.items)
        o.putPayments("Payments", r.payments)
        o.putAdditionalCharges("AdditionalCharges", r.additionalCharges)
        o.putDec("Discount", r.discount)
        o.put("ManualDiscountReason", r.manualDiscountReason)
        o.putStr("DiscountCode", r.discountCode)
        o.putOdt("VoidTimestamp", r.voidTimestamp)
        // TotalAfterTax and RoundingAdjustment decode null to zero; Tax stays nullable.
        o.putDec("TotalAfterTax", r.totalAfterTax)
        o.putDec("RoundingAdjustment", r.roundingAdjustment)
        o.putDec("Tax", r.tax)
        // Sync keys close the object.
        putSync(o, r.syncStatus, r.lastSyncDirection, r.drainedTimestamp, r.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a Receipt; only ReceiptId is required.
     */
    fun decodeReceipt(json: String): Receipt {
        val n = mapper.readTree(json)
        // Date and Timestamp fall back to the epoch constants and most ids to EMPTY_UUID.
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

    /* --- Ticket encoder --- */

    fun encodeTicket(t: Ticket): String {
        // Tickets write header, discount, loyalty, voucher, service, pharmacy and vehicle fields,
        // then items, payments, charges, computed totals and sync keys.
        val o = mapper.createObjectNode()
        o.put("TicketId", t.ticketId.toString())
        // The two shopping-voucher ids may be JSON null.
        o.putGuid("ShoppingVoucherOperationId", t.shoppingVoucherOperationId)
        o.putGuid("ShoppingVoucherReceiptId", t.shoppingVoucherReceiptId)
        // OperationId is omitted when null, as on receipts.
        t.operationId?.let { o.put("OperationId", it.toString()) }
        o.put("No", t.no)
        o.putStr("CallNo", t.callNo)
        o.put("TillId", t.tillId.toString())
        o.put("TillNo", t.tillNo)
        o.put("CashierId", t.cashierId.toString())
        o.putStr("Cashier", t.cashier)
        // Status uses exact valueOf on read, with New as fallback.
        o.put("Status", t.status.name)
        o.putStr("Reference", t.reference)
        o.putGuid("TableSessionId", t.tableSessionId)
        o.putGuid("ParentTicketId", t.parentTicketId)
        // SplitMethod is written by name; the decoder also accepts a numeric cs.
        putEnumName(o, "SplitMethod", t.splitMethod)
        o.putInt("GuestNo", t.guestNo)
        o.putInt("GuestCount", t.guestCount)
        // CustomerName decodes to an empty string when absent.
        o.put("CustomerName", t.customerName)
        o.put("CustomerId", t.customerId.toString())
        o.putStr("CustomerTaxId", t.customerTaxId)
        o.putDate("Date", t.date)
        o.putOdt("Timestamp", t.timestamp)
        // Channel and Delivery are written by name or as null, but the decoder reads them with
        // exact valueOf, so an unknown name throws.
        putEnumName(o, "Channel", t.channel)
        putEnumName(o, "Delivery", t.delivery)
        // DeliverySurcharge and its name are omitted when null rather than written as null.
        t.deliverySurcharge?.let { o.putDec("DeliverySurcharge", it) }
        t.deliverySurchargeName?.let { o.putStr("DeliverySurchargeName", it) }
        o.putDec("Tax", t.tax)
        o.putDec("Discount", t.discount)
        // ManualDiscountAmount decodes null to zero; the reason and approver decode to empty
        // strings.
        o.putDec("ManualDiscountAmount", t.manualDiscountAmount)
        o.put("ManualDiscountReason", t.manualDiscountReason)
        o.put("ManualDiscountApprovedBy", t.manualDiscountApprovedBy)
        // CouponId is non-null and written with toString; the decoder uses EMPTY_UUID when it is
        // missing.
        o.put("CouponId", t.couponId.toString())
        o.putDec("LoyaltyPointsEarned", t.loyaltyPointsEarned)
        o.putDec("LoyaltyPointsRedeemed", t.loyaltyPointsRedeemed)
        o.putDec("LoyaltyRedemptionAmount", t.loyaltyRedemptionAmount)
        o.put("MembershipTierAtSale", t.membershipTierAtSale)
        // VoucherId may be JSON null here but decodes to EMPTY_UUID.
        o.putGuid("VoucherId", t.voucherId)
        o.put("VoucherCode", t.voucherCode)
        o.putDec("VoucherDiscountAmount", t.voucherDiscountAmount)
        // Promotion discounts use the same writer as receipts.
        o.putPromotionDiscounts("PromotionDiscounts", t.promotionDiscounts)
        o.putGuid("ReferrerId", t.referrerId)
        o.putStr("ReferrerName", t.referrerName)
        // Service appointment, tip and deposit fields follow; the deposit uses the DepositApplied
        // key.
        o.putGuid("ServiceAppointmentId", t.serviceAppointmentId)
        o.putDec("TipAmount", t.tipAmount)
        o.putGuid("TipEmployeeId", t.tipEmployeeId)
        o.putDec("DepositApplied", t.serviceDepositApplied)
        // ServiceCouponCode stays nullable; its discount decodes null to zero.
        o.putStr("ServiceCouponCode", t.serviceCouponCode)
        o.putDec("ServiceCouponDiscount", t.serviceCouponDiscount)
        // Each commission rule is encoded to its own JSON text and added as a string element, so
        // the array holds escaped JSON strings rather than nested objects.
        val rules = o.putArray("ServiceCommissionRules")
        // decodeTicket turns each string back with decodeCommissionRule.
        t.serviceCommissionRules.forEach { rules.add(encodeCommissionRule(it)) }
        // Promotion snapshots are nested objects.
        val sps = o.putArray("ServicePromotionSnapshots")
        t.servicePromotionSnapshots.forEach {
            sps.addObject().apply {
                put("PromotionId", it.promotionId.toString()); put("PromotionName", it.promotionName)
                // RuleType is nullable; the decoder drops snapshots whose PromotionId is missing.
                putStr("RuleType", it.ruleType); put("RuleName", it.ruleName); putDec("Discount", it.discount)
            }
        }
        // Items, payments and charges use the shared array writers.
        o.putLineItems("Items", t.items)
        o.putPayments("Payments", t.payments)
        o.putAdditionalCharges("AdditionalCharges", t.additionalCharges)
        o.putGuid("AuthorizingPharmacistId", t.authorizingPharmacistId)
        o.putStr("AuthorizingPharmacistName", t.authorizingPharmacistName)
        o.putStr("AuthorizingPharmacistLicenseNo", t.authorizingPharmacistLicenseNo)
        o.putGuid("VehicleId", t.vehicleId)
        o.putStr("VehiclePlateNo", t.vehiclePlateNo)
        // OdometerAtService is written through putInt, null-aware.
        o.putInt("OdometerAtService", t.odometerAtService)
        // JobStatus decodes unknown names to null.
        putEnumName(o, "JobStatus", t.jobStatus)
        o.putOdt("DroppedOffAt", t.droppedOffAt)
        o.putOdt("PromisedAt", t.promisedAt)
        o.putOdt("PickedUpAt", t.pickedUpAt)
        // The computed totals are written so a reader need not recompute them. The decoder loads
        // them into the Frozen constructor parameters.
        o.putDec("ItemsSubtotal", t.itemsSubtotal)
        o.putDec("ItemsTax", t.itemsTax)
        o.putDec("TotalAdditionalCharges", t.totalAdditionalCharges)
        o.putDec("Total", t.total)
        o.putDec("TotalAfterTax", t.totalAfterTax)
        o.putDec("RoundingAdjustment", t.roundingAdjustment)
        // TotalExcludingTax is the last total written; it decodes to zero when missing.
        o.putDec("TotalExcludingTax", t.totalExcludingTax)
        // Sync keys close the object.
        putSync(o, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /** Decode a ticket JSON string into a [Ticket]. */
    fun decodeTicket(json: String): Ticket {
        // Parses once; only TicketId is required.
        val n = mapper.readTree(json)
        // Date and Timestamp fall back to the epoch constants, and most ids to EMPTY_UUID.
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
            delivery = n.str("Delivery")?.let { DeliveryOptions.valueOf(it) },
            deliverySurcharge = n.dec("DeliverySurcharge"),
            deliverySurchargeName = n.str("DeliverySurchargeName"),
            tax = n.dec("Tax"),
            discount = n.dec("Discount"),
            manualDiscountAmount = n.dec("ManualDiscountAmount") ?: BigDecimal.ZERO,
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
            itemsSubtotalFrozen = n.dec("ItemsSubtotal") ?: BigDecimal.ZERO,
            itemsTaxFrozen = n.dec("ItemsTax") ?: BigDecimal.ZERO,
            totalAdditionalChargesFrozen = n.dec("TotalAdditionalCharges") ?: BigDecimal.ZERO,
            totalFrozen = n.dec("Total") ?: BigDecimal.ZERO,
            totalAfterTaxFrozen = n.dec("TotalAfterTax") ?: BigDecimal.ZERO,
            roundingAdjustment = n.dec("RoundingAdjustment") ?: BigDecimal.ZERO,
            totalExcludingTaxFrozen = n.dec("TotalExcludingTax") ?: BigDecimal.ZERO,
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
     * Returned receipts write the link to the original sale, the returned items, the refund
     * payments and the two tills and cashiers.
     */
    fun encodeReturnedReceipt(r: ReturnedReceipt): String {
        val node = mapper.createObjectNode()
        node.put("ReturnedReceiptId", r.returnedReceiptId.toString())
        node.put("ReceiptId", r.receiptId.toString())
        // ReceiptNo, TicketNo and No are nullable strings.
        node.putStr("ReceiptNo", r.receiptNo)
        node.put("TicketId", r.ticketId.toString())
        node.putStr("TicketNo", r.ticketNo)
        node.putStr("No", r.no)
        node.putDate("Date", r.date)
        node.putOdt("Timestamp", r.timestamp)
        // Returned items use their own writer, which differs from writeLineItem.
        node.putReturnedLineItems("ReturnedItems", r.returnedItems)
        // Refund payments reuse writePayment under the RefundPayments key.
        node.putPayments("RefundPayments", r.refundPayments)
        node.putDec("RoundingAdjustment", r.roundingAdjustment)
        node.putStr("OriginalTillNo", r.originalTillNo)
        // The original and returned till and cashier ids are non-null and written with toString.
        node.put("OriginalTillId", r.originalTillId.toString())
        node.put("ReturnedTillId", r.returnedTillId.toString())
        node.put("CustomerId", r.customerId.toString())
        node.putStr("ReturnedTillNo", r.returnedTillNo)
        node.putStr("OriginalCashier", r.originalCashier)
        node.putStr("ReturnedCashier", r.returnedCashier)
        node.put("OriginalCashierId", r.originalCashierId.toString())
        node.put("ReturnedCashierId", r.returnedCashierId.toString())
        node.putStr("Reason", r.reason)
        node.putStr("Comment", r.comment)
        // SupervisorId may be JSON null.
        node.putGuid("SupervisorId", r.supervisorId)
        node.putStr("SupervisorName", r.supervisorName)
        // ExchangeTicketId is set when the return is exchanged and otherwise null.
        node.putGuid("ExchangeTicketId", r.exchangeTicketId)
        // Sync keys close the object.
        putSync(node, r.syncStatus, r.lastSyncDirection, r.drainedTimestamp, r.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    /**
     * JSON codec for the POS models. Each field is written and read under a fixed PascalCase key.
     */

    /** Decodes a [ReturnedReceipt] from JSON. Enums decode by exact name; absent non-nullables fall to domain defaults. */
    fun decodeReturnedReceipt(json: String): ReturnedReceipt {
        // Parses once; only ReturnedReceiptId is required.
        val n = mapper.readTree(json)
        // Date and Timestamp fall back to the epoch constants and the non-null ids to EMPTY_UUID.
        return ReturnedReceipt(
            returnedReceiptId = n.uuid("ReturnedReceiptId") ?: error("ReturnedReceipt.ReturnedReceiptId missing"),
            receiptId = n.uuid("ReceiptId") ?: EMPTY_UUID,
            receiptNo = n.str("ReceiptNo"),
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = n.str("TicketNo"),
            no = n.str("No"),
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            returnedItems = n.returnedLineItems("ReturnedItems"),
            refundPayments = n.payments("RefundPayments"),
            roundingAdjustment = n.dec("RoundingAdjustment") ?: BigDecimal.ZERO,
            originalTillNo = n.str("OriginalTillNo"),
            originalTillId = n.uuid("OriginalTillId") ?: EMPTY_UUID,
            returnedTillId = n.uuid("ReturnedTillId") ?: EMPTY_UUID,
            returnedTillNo = n.str("ReturnedTillNo"),
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            originalCashier = n.str("OriginalCashier"),
            returnedCashier = n.str("ReturnedCashier"),
            originalCashierId = n.uuid("OriginalCashierId") ?: EMPTY_UUID,
            returnedCashierId = n.uuid("ReturnedCashierId") ?: EMPTY_UUID,
            reason = n.str("Reason"),
            comment = n.str("Comment"),
            supervisorId = n.uuid("SupervisorId"),
            supervisorName = n.str("SupervisorName"),
            exchangeTicketId = n.uuid("ExchangeTicketId"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /** Writes one line item under its JSON keys. */
    private fun ObjectNode.writeLineItem(li: LineItem) {
        // Receiver alias so the body reads like the other writers.
        val n = this
        // The five linked ids are non-null and written with toString; readLineItem uses EMPTY_UUID
        // for any that are missing.
        n.put("LineItemId", li.lineItemId.toString()); n.put("TicketId", li.ticketId.toString())
        n.put("ReceiptId", li.receiptId.toString()); n.put("SalesTillId", li.salesTillId.toString())
        // Quantity may be JSON null but reads back as zero.
        n.put("ProductId", li.productId.toString()); n.putDec("Quantity", li.quantity)
        // UnitPrice and CostPrice also read null as zero.
        n.putDec("UnitPrice", li.unitPrice); n.putDec("CostPrice", li.costPrice)
        n.putStr("Description", li.description); n.putStr("Code", li.code)
        n.putStr("ProductCategory", li.productCategory); n.putDec("Discount", li.discount)
        n.putDec("Tax", li.tax); n.putDec("TaxRate", li.taxRate)
        // TaxScheme is written by name or null. readLineItem reads it with exact valueOf, unlike
        // decodeTax's tolerant reader.
        putEnumName(n, "TaxScheme", li.taxScheme); n.putStr("TaxCategoryCode", li.taxCategoryCode)
        n.putGuid("TaxId", li.taxId)
        // PriceIncludesTax keeps three states: null, true and false.
        if (li.priceIncludesTax == null) n.putNull("PriceIncludesTax") else n.put("PriceIncludesTax", li.priceIncludesTax)
        // BillDiscountShare is omitted when zero, and the reader turns absence into zero. A value
        // of 0.00 therefore has signum 0 and is not written.
        if (li.billDiscountShare.signum() != 0) n.putDec("BillDiscountShare", li.billDiscountShare)
        // Status is a TicketStatus name; add-ons use the shared AddOnItem writer.
        n.put("Status", li.status.name); n.putAddOns("AddOnItems", li.addOnItems)
        // VarianceCodes are plain strings.
        n.putStrArray("VarianceCodes", li.varianceCodes); n.putDate("Date", li.date); n.putOdt("Timestamp", li.timestamp)
        // GuestNo is explicit null when unassigned.
        if (li.guestNo == null) n.putNull("GuestNo") else n.put("GuestNo", li.guestNo)
        // PortionMultiplier may be JSON null but reads back as one.
        n.putDec("PortionMultiplier", li.portionMultiplier); n.putStr("PortionLabel", li.portionLabel)
        // IsTakeaway defaults to false on read.
        n.putStr("KitchenType", li.kitchenType); n.put("IsTakeaway", li.isTakeaway)
        // IsSentToKitchen keeps three states like PriceIncludesTax.
        if (li.isSentToKitchen == null) n.putNull("IsSentToKitchen") else n.put("IsSentToKitchen", li.isSentToKitchen)
        n.putGuid("KitchenOrderId", li.kitchenOrderId); n.putStr("Notes", li.notes)
        // Lot, batch and expiry fields are optional.
        n.putGuid("InventoryLotId", li.inventoryLotId); n.putStr("BatchNo", li.batchNo)
        n.putDate("BatchExpiryDate", li.batchExpiryDate); n.putStr("SerialNo", li.serialNo)
        // DrugCategory is written by name and read with exact valueOf.
        putEnumName(n, "DrugCategory", li.drugCategory); n.put("IsMarketPrice", li.isMarketPrice)
        // UomType and WeightUom are written by name and read with exact valueOf.
        n.put("UomType", li.uomType.name); putEnumName(n, "WeightUom", li.weightUom)
        // The jewellery block is explicit null or a nested object from putJewellery.
        n.putDec("TaxableAmount", li.taxableAmount); n.putJewellery("Jewellery", li.jewellery)
        n.putGuid("BundleLineItemId", li.bundleLineItemId); n.putStr("BundleSlotName", li.bundleSlotName)
        // PriceAdjustment reads null as zero; IsBundleParent defaults to false.
        n.putDec("PriceAdjustment", li.priceAdjustment); n.put("IsBundleParent", li.isBundleParent)
        // GiftType and GiftCollectionStatus use exact valueOf on read.
        putEnumName(n, "GiftType", li.giftType); putEnumName(n, "GiftCollectionStatus", li.giftCollectionStatus)
        // Service fields
        n.putGuid("ServiceProviderId", li.serviceProviderId); n.putStr("ServiceProviderName", li.serviceProviderName)
        // Assistant and package fields are optional ids and strings.
        n.putGuid("AssistantId", li.assistantId); n.putStr("AssistantName", li.assistantName)
        n.putGuid("ServicePackageBalanceId", li.servicePackageBalanceId); n.putGuid("ServicePackageId", li.servicePackageId)
        // ServicePackageOriginalUnitPrice stays nullable.
        n.putDec("ServicePackageOriginalUnitPrice", li.servicePackageOriginalUnitPrice)
        // ServicePackageOperationId may be JSON null.
        n.putGuid("ServicePackageOperationId", li.servicePackageOperationId)
        // The expected sessions count is omitted when null rather than nulled.
        li.servicePackageExpectedUsedSessions?.let { n.put("ServicePackageExpectedUsedSessions", it) }
        // Sync state
        putSync(n, li.syncStatus, li.lastSyncDirection, li.drainedTimestamp, li.lastSyncError)
    }

    /**
     * Reads one line item, filling absent values with defaults.
     */
    private fun JsonNode.readLineItem(): LineItem {
        val n = this
        // A missing Status gives Completed rather than New, and missing dates give the epoch
        // constants.
        return LineItem(
            lineItemId = n.uuid("LineItemId") ?: EMPTY_UUID,
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            receiptId = n.uuid("ReceiptId") ?: EMPTY_UUID,
            salesTillId = n.uuid("SalesTillId") ?: EMPTY_UUID,
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            quantity = n.dec("Quantity") ?: BigDecimal.ZERO,
            unitPrice = n.dec("UnitPrice") ?: BigDecimal.ZERO,
            costPrice = n.dec("CostPrice") ?: BigDecimal.ZERO,
            description = n.str("Description"),
            code = n.str("Code"),
            productCategory = n.str("ProductCategory"),
            discount = n.dec("Discount") ?: BigDecimal.ZERO,
            tax = n.dec("Tax") ?: BigDecimal.ZERO,
            taxRate = n.dec("TaxRate") ?: BigDecimal.ZERO,
            taxScheme = n.str("TaxScheme")?.let { TaxScheme.valueOf(it) },
            taxCategoryCode = n.str("TaxCategoryCode"),
            taxId = n.uuid("TaxId"),
            priceIncludesTax = n.boolOrNull("PriceIncludesTax"),
            billDiscountShare = n.dec("BillDiscountShare") ?: BigDecimal.ZERO,
            status = n.str("Status")?.let { TicketStatus.valueOf(it) } ?: TicketStatus.Completed,
            addOnItems = n.addOns("AddOnItems"),
            varianceCodes = n.strList("VarianceCodes"),
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            guestNo = n.intOrNull("GuestNo"),
            portionMultiplier = n.dec("PortionMultiplier") ?: BigDecimal.ONE,
            portionLabel = n.str("PortionLabel"),
            kitchenType = n.str("KitchenType"),
            isTakeaway = n.bool("IsTakeaway"),
            isSentToKitchen = n.boolOrNull("IsSentToKitchen"),
            kitchenOrderId = n.uuid("KitchenOrderId"),
            notes = n.str("Notes"),
            inventoryLotId = n.uuid("InventoryLotId"),
            batchNo = n.str("BatchNo"),
            batchExpiryDate = n.date("BatchExpiryDate"),
            serialNo = n.str("SerialNo"),
            drugCategory = n.str("DrugCategory")?.let { DrugCategory.valueOf(it) },
            isMarketPrice = n.bool("IsMarketPrice"),
            uomType = n.str("UomType")?.let { UomType.valueOf(it) } ?: UomType.None,
            weightUom = n.str("WeightUom")?.let { WeightUom.valueOf(it) },
            taxableAmount = n.dec("TaxableAmount"),
            jewellery = readJewellery(n.field("Jewellery")),
            bundleLineItemId = n.uuid("BundleLineItemId"),
            bundleSlotName = n.str("BundleSlotName"),
            priceAdjustment = n.dec("PriceAdjustment") ?: BigDecimal.ZERO,
            isBundleParent = n.bool("IsBundleParent"),
            giftType = n.str("GiftType")?.let { GiftType.valueOf(it) },
            giftCollectionStatus = n.str("GiftCollectionStatus")?.let { GiftCollectionStatus.valueOf(it) },
            // Service fields; ServicePackageBalanceId falls back to the `PackageBalanceId` key when absent.
            serviceProviderId = n.uuid("ServiceProviderId"),
            serviceProviderName = n.str("ServiceProviderName"),
            assistantId = n.uuid("AssistantId"),
            assistantName = n.str("AssistantName"),
            servicePackageBalanceId = n.uuid("ServicePackageBalanceId") ?: n.uuid("PackageBalanceId"),
            servicePackageId = n.uuid("ServicePackageId"),
            servicePackageOriginalUnitPrice = n.dec("ServicePackageOriginalUnitPrice"),
            servicePackageOperationId = n.uuid("ServicePackageOperationId"),
            servicePackageExpectedUsedSessions = n.intOrNull("ServicePackageExpectedUsedSessions"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }


    // ── Payment ───────────────────────────────────────────────────────────────

    private fun writePayment(node: ObjectNode, p: Payment) {
        // Every payment id is non-null and written with toString.
        node.put("PaymentId",   p.paymentId.toString())
        node.put("PaymentTypeId", p.paymentTypeId.toString())
        node.put("TicketId",    p.ticketId.toString())
        node.put("ReceiptId",   p.receiptId.toString())
        node.put("SalesTillId", p.salesTillId.toString())
        // Name and Code decode to empty strings when absent.
        node.put("Name",        p.name)
        node.put("Code",        p.code)
        // Date and Timestamp fall back to the epoch constants on read.
        node.putDate("Date",    p.date)
        node.putOdt("Timestamp", p.timestamp)
        // Amount and Tendered read null as zero.
        node.putDec("Amount",    p.amount)
        node.putDec("Tendered",  p.tendered)
        // Status is a TicketStatus name; the reader tolerates unknown names and falls back to
        // Completed.
        node.put("Status",       p.status.name)
        node.putDec("TipAmount", p.tipAmount)
        // PaymentChannel is written by name; the reader also accepts its cs as text.
        node.put("PaymentChannel", p.paymentChannel.name)
        // GatewayStatus is written as stored; the reader also maps a numeric index.
        node.put("GatewayStatus", p.gatewayStatus)
        node.putStr("GatewayProvider",           p.gatewayProvider)
        node.putStr("GatewayTransactionId",      p.gatewayTransactionId)
        // Shopping voucher fields are optional; the three voucher amounts read null as zero.
        node.putGuid("ShoppingVoucherId",         p.shoppingVoucherId)
        node.putGuid("ShoppingVoucherCheckoutId", p.shoppingVoucherCheckoutId)
        node.putStr("ShoppingVoucherCode",       p.shoppingVoucherCode)
        node.putDec("ShoppingVoucherFaceValue",  p.shoppingVoucherFaceValue)
        node.putDec("ShoppingVoucherUnusedValue", p.shoppingVoucherUnusedValue)
        node.putDec("ShoppingVoucherCashChange", p.shoppingVoucherCashChange)
        // TradeIn object - only written when present
        p.tradeIn?.let { node.putTradeIn("TradeIn", it) }
        // Sync keys close each payment object.
        putSync(node, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
    }

    /**
     * Missing ids become EMPTY_UUID, and the sync enums tolerate unknown names through
     * runCatching.
     */
    private fun readPayment(node: JsonNode): Payment = Payment(
        paymentId   = node.uuid("PaymentId") ?: EMPTY_UUID,
        paymentTypeId = node.uuid("PaymentTypeId") ?: EMPTY_UUID,
        ticketId    = node.uuid("TicketId") ?: EMPTY_UUID,
        receiptId   = node.uuid("ReceiptId") ?: EMPTY_UUID,
        salesTillId = node.uuid("SalesTillId") ?: EMPTY_UUID,
        name        = node.str("Name") ?: "",
        code        = node.str("Code") ?: "",
        date        = node.date("Date") ?: JSON_EPOCH_DATE,
        timestamp   = node.odt("Timestamp") ?: JSON_EPOCH_TIME,
        amount      = node.dec("Amount") ?: BigDecimal.ZERO,
        tendered    = node.dec("Tendered") ?: BigDecimal.ZERO,
        status      = node.str("Status")?.let { runCatching { TicketStatus.valueOf(it) }.getOrNull() }
                          ?: TicketStatus.Completed,
        tipAmount   = node.dec("TipAmount") ?: BigDecimal.ZERO,
        paymentChannel = node.str("PaymentChannel")
            ?.let { s -> com.garnevel.core.model.PaymentChannel.entries.find { it.name == s || it.cs.toString() == s } }
            ?: com.garnevel.core.model.PaymentChannel.Cash,
        // GatewayStatus may arrive as either a string name ("Authorized") or an
        // integer enum index (0..5). Normalize to the string name.
        gatewayStatus = node.str("GatewayStatus")?.let { s ->
            val names = listOf("Pending", "Authorized", "Captured", "Failed", "Cancelled", "Refunded")
            // A purely numeric status is an index into the listed names.
            val idx = s.toIntOrNull()
            // "1" gives "Authorized"; an out-of-range index such as "9" keeps the original text;
            // non-numeric text passes through unchanged.
            if (idx != null) names.getOrNull(idx) ?: s else s
        } ?: "Pending",
        gatewayProvider         = node.str("GatewayProvider"),
        gatewayTransactionId    = node.str("GatewayTransactionId"),
        shoppingVoucherId       = node.uuid("ShoppingVoucherId"),
        shoppingVoucherCheckoutId = node.uuid("ShoppingVoucherCheckoutId"),
        shoppingVoucherCode     = node.str("ShoppingVoucherCode"),
        shoppingVoucherFaceValue = node.dec("ShoppingVoucherFaceValue") ?: BigDecimal.ZERO,
        shoppingVoucherUnusedValue = node.dec("ShoppingVoucherUnusedValue") ?: BigDecimal.ZERO,
        shoppingVoucherCashChange  = node.dec("ShoppingVoucherCashChange") ?: BigDecimal.ZERO,
        tradeIn     = readTradeIn(node.field("TradeIn")),
        syncStatus  = node.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() }
                          ?: SyncStatus.Synced,
        lastSyncDirection = node.str("LastSyncDirection")
                                ?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() }
                                ?: SyncDirection.None,
        drainedTimestamp  = node.odt("DrainedTimestamp"),
        lastSyncError     = node.str("LastSyncError"),
    )

    // ── AddOnItem / LineItem / ReturnedLineItem ───────────────────────────────

    private fun ObjectNode.putAddOns(key: String, items: List<AddOnItem>) {
        // Writes one object per add-on line under key.
        val arr = putArray(key)
        items.forEach { item ->
            arr.addObject().apply {
                // AddOnId is non-null; the reader uses EMPTY_UUID when it is missing.
                put("AddOnId",     item.addOnId.toString())
                // Quantity and UnitPrice read null as zero.
                putDec("Quantity",    item.quantity)
                putDec("UnitPrice",   item.unitPrice)
                // Discount, TaxRate and Tax stay nullable on read.
                putDec("Discount",    item.discount)
                putStr("TaxCode",     item.taxCode)
                putDec("TaxRate",     item.taxRate)
                putStr("Description", item.description)
                putGuid("TaxId", item.taxId)
                // Tax is the last key of each add-on object.
                putDec("Tax", item.tax)
            }
        }
    }

    private fun JsonNode.addOns(key: String): List<AddOnItem> {
        // An absent or null key gives no add-ons.
        val arr = field(key) ?: return emptyList()
        // A non-array value is ignored rather than raising an error.
        if (!arr.isArray) return emptyList()
        // Each element becomes one AddOnItem in array order.
        return buildList {
            arr.forEach { n ->
                add(AddOnItem(
                    addOnId     = n.uuid("AddOnId") ?: EMPTY_UUID,
                    quantity    = n.dec("Quantity") ?: BigDecimal.ZERO,
                    unitPrice   = n.dec("UnitPrice") ?: BigDecimal.ZERO,
                    discount    = n.dec("Discount"),
                    taxCode     = n.str("TaxCode"),
                    taxRate     = n.dec("TaxRate"),
                    description = n.str("Description"),
                    taxId       = n.uuid("TaxId"),
                    tax         = n.dec("Tax"),
                ))
            }
        }
    }

    /**
     * Writes each line item into its own array element.
     */
    private fun ObjectNode.putLineItems(key: String, items: List<LineItem>) {
        val arr = putArray(key)
        // Every element gets the full writeLineItem key set, including per-line sync keys.
        items.forEach { arr.addObject().writeLineItem(it) }
    }

    /**
     * Reads an array of line items.
     */
    private fun JsonNode.lineItems(key: String): List<LineItem> {
        // An absent or null key gives an empty list.
        val arr = field(key) ?: return emptyList()
        if (!arr.isArray) return emptyList()
        // Each element is decoded with readLineItem.
        return buildList { arr.forEach { add(it.readLineItem()) } }
    }

    /**
     * Writes each payment through writePayment into a new array element.
     */
    private fun ObjectNode.putPayments(key: String, items: List<Payment>) {
        val arr = putArray(key)
        // Order is preserved.
        items.forEach { writePayment(arr.addObject(), it) }
    }

    /**
     * Reads an array of payments.
     */
    private fun JsonNode.payments(key: String): List<Payment> {
        val arr = field(key) ?: return emptyList()
        // A non-array value gives an empty list.
        if (!arr.isArray) return emptyList()
        // Each element is decoded with readPayment.
        return buildList { arr.forEach { add(readPayment(it)) } }
    }

    /**
     * Returned items write the original line data, the returned quantity and the refund
     * allocation.
     */
    private fun ObjectNode.putReturnedLineItems(key: String, items: List<ReturnedLineItem>) {
        val arr = putArray(key)
        items.forEach { r ->
            arr.addObject().apply {
                // Both ids are non-null and written with toString.
                put("LineItemId",     r.lineItemId.toString())
                put("ProductId",      r.productId.toString())
                putStr("Code",        r.code)
                putStr("Description", r.description)
                // Quantity, UnitPrice and Tax read null as zero.
                putDec("Quantity",    r.quantity)
                putDec("UnitPrice",   r.unitPrice)
                putDec("Tax",         r.tax)
                // Add-ons reuse the ticket add-on writer.
                putAddOns("AddOnItems",  r.addOnItems)
                // ReturnedQuantity reads null as zero; ValueFactor stays nullable.
                putDec("ReturnedQuantity", r.returnedQuantity)
                putDec("ValueFactor",     r.valueFactor)
                // ReturnedPolicyId may be JSON null.
                putGuid("ReturnedPolicyId", r.returnedPolicyId)
                // AllocatedReturnedAmount stays nullable.
                putDec("AllocatedReturnedAmount", r.allocatedReturnedAmount)
                putDec("Discount", r.discount)
                // Nullable Boolean - must be explicit null, not absent
                if (r.priceIncludesTax == null) putNull("PriceIncludesTax")
                else put("PriceIncludesTax", r.priceIncludesTax)
                // BillDiscountShare is always written here, unlike writeLineItem, which omits
                // zero.
                putDec("BillDiscountShare", r.billDiscountShare)
                // PortionMultiplier reads null as one.
                putDec("PortionMultiplier", r.portionMultiplier)
            }
        }
    }

    /**
     * Reads returned items.
     */
    private fun JsonNode.returnedLineItems(key: String): List<ReturnedLineItem> {
        val arr = field(key) ?: return emptyList()
        // A non-array value gives an empty list.
        if (!arr.isArray) return emptyList()
        // Each element becomes one ReturnedLineItem.
        return buildList {
            // Defaults per field follow the constructor arguments below.
            arr.forEach { n ->
                add(ReturnedLineItem(
                    lineItemId          = n.uuid("LineItemId") ?: EMPTY_UUID,
                    productId           = n.uuid("ProductId") ?: EMPTY_UUID,
                    code                = n.str("Code"),
                    description         = n.str("Description"),
                    quantity            = n.dec("Quantity") ?: BigDecimal.ZERO,
                    unitPrice           = n.dec("UnitPrice") ?: BigDecimal.ZERO,
                    tax                 = n.dec("Tax") ?: BigDecimal.ZERO,
                    addOnItems          = n.addOns("AddOnItems"),
                    returnedQuantity    = n.dec("ReturnedQuantity") ?: BigDecimal.ZERO,
                    valueFactor         = n.dec("ValueFactor"),
                    returnedPolicyId    = n.uuid("ReturnedPolicyId"),
                    allocatedReturnedAmount = n.dec("AllocatedReturnedAmount"),
                    discount            = n.dec("Discount") ?: BigDecimal.ZERO,
                    priceIncludesTax    = n.boolOrNull("PriceIncludesTax"),
                    billDiscountShare   = n.dec("BillDiscountShare") ?: BigDecimal.ZERO,
                    portionMultiplier   = n.dec("PortionMultiplier") ?: BigDecimal.ONE,
                ))
            }
        }
    }

    /**
     * Each promotion discount writes PromotionId, Name and Amount.
     */
    private fun ObjectNode.putPromotionDiscounts(name: String, items: List<PromotionDiscountLine>) {
        val array = putArray(name)
        for (item in items) {
            val obj = array.addObject()
            obj.put("PromotionId", item.promotionId.toString())
            obj.put("Name", item.name)
            // Amount may be JSON null and reads as zero.
            obj.putDec("Amount", item.amount)
        }
    }

    /**
     * Reads the promotion discount array.
     */
    private fun JsonNode.promotionDiscounts(
        name: String,
    ): List<PromotionDiscountLine> {
        // Missing or non-array input gives no discounts.
        val array = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // A missing PromotionId becomes EMPTY_UUID rather than dropping the row.
        return array.map { node ->
            PromotionDiscountLine(
                promotionId = node.uuid("PromotionId") ?: EMPTY_UUID,
                name = node.str("Name") ?: "",
                amount = node.dec("Amount") ?: BigDecimal.ZERO,
            )
        }
    }

    /**
     * Each additional charge writes its definition id, code, description, amount and tax.
     */
    private fun ObjectNode.putAdditionalCharges(name: String, items: List<AdditionalCharge>) {
        val array = putArray(name)
        for (item in items) {
            val obj = array.addObject()
            // The definition id is non-null; the reader uses EMPTY_UUID when it is missing.
            obj.put("AdditionalChargeDefinitionId", item.additionalChargeDefinitionId.toString())
            obj.put("Code", item.code)
            obj.putStr("ItemDescription", item.itemDescription)
            obj.putDec("Amount", item.amount)
            // Tax reads null as zero, as does Amount.
            obj.putDec("Tax", item.tax)
        }
    }

    /**
     * Reads the additional-charge array.
     */
    private fun JsonNode.additionalCharges(
        name: String,
    ): List<AdditionalCharge> {
        // Missing or non-array input gives no charges.
        val array = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // Rows keep array order.
        return array.map { node ->
            AdditionalCharge(
                additionalChargeDefinitionId = node.uuid("AdditionalChargeDefinitionId") ?: EMPTY_UUID,
                code = node.str("Code") ?: "",
                itemDescription = node.str("ItemDescription"),
                amount = node.dec("Amount") ?: BigDecimal.ZERO,
                tax = node.dec("Tax") ?: BigDecimal.ZERO,
            )
        }
    }

    /**
     * Inventory lots write lot identity, dates, quantity and status, then sync keys.
     */
    fun encodeInventoryLot(l: InventoryLot): String {
        val o = mapper.createObjectNode()
        o.put("InventoryLotId", l.inventoryLotId.toString())
        o.put("ProductId", l.productId.toString())
        // StoreId may be JSON null and stays null on read.
        o.putGuid("StoreId", l.storeId)
        o.put("LotNo", l.lotNo)
        // ExpiryDate and ProducedOn are nullable dates.
        o.putDate("ExpiryDate", l.expiryDate)
        o.putDate("ProducedOn", l.producedOn)
        // Quantity reads null as zero; CostPrice stays nullable.
        o.putDec("Quantity", l.quantity)
        o.putDec("CostPrice", l.costPrice)
        // BatchStatus is written by name or null; unknown names read as Quarantined.
        putEnumName(o, "BatchStatus", l.batchStatus)
        // SupplierBatchNo and Note use plain put, so null becomes JSON null.
        o.put("SupplierBatchNo", l.supplierBatchNo)
        o.put("Note", l.note)
        // Sync keys close the object.
        putSync(o, l.syncStatus, l.lastSyncDirection, l.drainedTimestamp, l.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes an InventoryLot; only its id is required.
     */
    fun decodeInventoryLot(json: String): InventoryLot {
        val node = mapper.readTree(json)
        // LotNo reads as an empty string when absent.
        return InventoryLot(
            inventoryLotId = node.uuid("InventoryLotId") ?: error("InventoryLot.InventoryLotId missing"),
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            storeId = node.uuid("StoreId"),
            lotNo = node.str("LotNo") ?: "",
            expiryDate = node.date("ExpiryDate"),
            producedOn = node.date("ProducedOn"),
            quantity = node.dec("Quantity") ?: BigDecimal.ZERO,
            costPrice = node.dec("CostPrice"),
            batchStatus = node.str("BatchStatus")?.let { runCatching { BatchStatus.valueOf(it) }.getOrNull() } ?: BatchStatus.Quarantined,
            supplierBatchNo = node.str("SupplierBatchNo"),
            note = node.str("Note"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Drug labels write the names, instructions and compliance flags, then sync keys.
     */
    @Throws(JsonProcessingException::class)
    fun encodeDrugLabel(d: DrugLabel): String {
        val o = mapper.createObjectNode()
        o.put("DrugLabelId", d.drugLabelId.toString())
        o.put("ProductId", d.productId.toString())
        o.put("ProductName", d.productName)
        // The Thai and Malay names are nullable strings.
        o.put("ThaiName", d.thaiName)
        o.put("MalayName", d.malayName)
        o.put("DosageInstruction", d.dosageInstruction)
        o.put("Warnings", d.warnings)
        o.put("StorageCondition", d.storageCondition)
        o.put("LabelFormat", d.labelFormat)
        // IsGppCompliant and IsBilingual default to false on read.
        o.put("IsGppCompliant", d.isGppCompliant)
        o.put("IsBilingual", d.isBilingual)
        putSync(o, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a DrugLabel; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeDrugLabel(json: String): DrugLabel {
        val node = mapper.readTree(json)
        // ProductId falls back to EMPTY_UUID and ProductName to empty.
        return DrugLabel(
            drugLabelId = node.uuid("DrugLabelId") ?: error("DrugLabel.DrugLabelId missing"),
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            productName = node.str("ProductName") ?: "",
            thaiName = node.str("ThaiName"),
            malayName = node.str("MalayName"),
            dosageInstruction = node.str("DosageInstruction"),
            warnings = node.str("Warnings"),
            storageCondition = node.str("StorageCondition"),
            labelFormat = node.str("LabelFormat"),
            isGppCompliant = node.bool("IsGppCompliant"),
            isBilingual = node.bool("IsBilingual"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Patient allergies write the allergen, reaction details and who reported it.
     */
    @Throws(JsonProcessingException::class)
    fun encodePatientAllergy(a: PatientAllergy): String {
        val o = mapper.createObjectNode()
        o.put("PatientAllergyId", a.patientAllergyId.toString())
        o.put("CustomerId", a.customerId.toString())
        o.put("Allergen", a.allergen)
        // AllergenType, Reaction and Severity are nullable strings.
        o.put("AllergenType", a.allergenType)
        o.put("Reaction", a.reaction)
        o.put("Severity", a.severity)
        // IsActive is always written; the decoder defaults it to true when absent.
        o.put("IsActive", a.isActive)
        o.put("ReportedBy", a.reportedBy)
        // ReportedDate is a nullable date.
        o.putDate("ReportedDate", a.reportedDate)
        putSync(o, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a PatientAllergy; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodePatientAllergy(json: String): PatientAllergy {
        val node = mapper.readTree(json)
        // Allergen reads as an empty string when absent.
        return PatientAllergy(
            patientAllergyId = node.uuid("PatientAllergyId") ?: error("PatientAllergy.PatientAllergyId missing"),
            customerId = node.uuid("CustomerId") ?: EMPTY_UUID,
            allergen = node.str("Allergen") ?: "",
            allergenType = node.str("AllergenType"),
            reaction = node.str("Reaction"),
            severity = node.str("Severity"),
            isActive = node.bool("IsActive", true),
            reportedBy = node.str("ReportedBy"),
            reportedDate = node.date("ReportedDate"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Patient medications write the drug, dosage, dates and prescriber.
     */
    @Throws(JsonProcessingException::class)
    fun encodePatientMedication(m: PatientMedication): String {
        val o = mapper.createObjectNode()
        o.put("PatientMedicationId", m.patientMedicationId.toString())
        o.put("CustomerId", m.customerId.toString())
        o.put("MedicationName", m.medicationName)
        o.put("ActiveIngredient", m.activeIngredient)
        o.put("Dosage", m.dosage)
        o.put("Frequency", m.frequency)
        // StartDate and EndDate are nullable.
        o.putDate("StartDate", m.startDate)
        o.putDate("EndDate", m.endDate)
        // IsActive defaults to true on read.
        o.put("IsActive", m.isActive)
        o.put("PrescribedBy", m.prescribedBy)
        o.put("Notes", m.notes)
        putSync(o, m.syncStatus, m.lastSyncDirection, m.drainedTimestamp, m.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a PatientMedication; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodePatientMedication(json: String): PatientMedication {
        val node = mapper.readTree(json)
        // MedicationName reads as an empty string when absent.
        return PatientMedication(
            patientMedicationId = node.uuid("PatientMedicationId") ?: error("PatientMedication.PatientMedicationId missing"),
            customerId = node.uuid("CustomerId") ?: EMPTY_UUID,
            medicationName = node.str("MedicationName") ?: "",
            activeIngredient = node.str("ActiveIngredient"),
            dosage = node.str("Dosage"),
            frequency = node.str("Frequency"),
            startDate = node.date("StartDate"),
            endDate = node.date("EndDate"),
            isActive = node.bool("IsActive", true),
            prescribedBy = node.str("PrescribedBy"),
            notes = node.str("Notes"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    /**
     * Drug interactions pair two active ingredients with a severity and description.
     */
    @Throws(JsonProcessingException::class)
    fun encodeDrugInteraction(d: DrugInteraction): String {
        val o = mapper.createObjectNode()
        o.put("DrugInteractionId", d.drugInteractionId.toString())
        // Both ingredient names read as empty strings when absent.
        o.put("ActiveIngredientA", d.activeIngredientA)
        o.put("ActiveIngredientB", d.activeIngredientB)
        o.put("Severity", d.severity)
        o.put("Description", d.description)
        o.put("ClinicalEffect", d.clinicalEffect)
        o.put("Recommendation", d.recommendation)
        // IsActive defaults to true on read.
        o.put("IsActive", d.isActive)
        putSync(o, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Decodes a DrugInteraction; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeDrugInteraction(json: String): DrugInteraction {
        val node = mapper.readTree(json)
        // Severity and Description read as empty strings when absent.
        return DrugInteraction(
            drugInteractionId = node.uuid("DrugInteractionId") ?: error("DrugInteraction.DrugInteractionId missing"),
            activeIngredientA = node.str("ActiveIngredientA") ?: "",
            activeIngredientB = node.str("ActiveIngredientB") ?: "",
            severity = node.str("Severity") ?: "",
            description = node.str("Description") ?: "",
            clinicalEffect = node.str("ClinicalEffect"),
            recommendation = node.str("Recommendation"),
            isActive = node.bool("IsActive", true),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }


    // ════════════════════════════════════════════════════════════════════
    //  DispensedDrugLabel
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeDispensedDrugLabel(d: DispensedDrugLabel): String =
        mapper.createObjectNode().run {
            // Inside run, this is the new node, so the puts go straight onto it and the final
            // expression is the returned JSON text.
            put("DispensedDrugLabelId", d.dispensedDrugLabelId.toString())
            put("TicketId",             d.ticketId.toString())
            put("LineItemId",           d.lineItemId.toString())
            put("ProductId",            d.productId.toString())
            // PrescriptionId may be JSON null.
            putGuid("PrescriptionId",   d.prescriptionId)
            put("PatientName",          d.patientName)
            // DrugName and PatientName read as empty strings when absent.
            put("DrugName",             d.drugName)
            put("ThaiDrugName",         d.thaiDrugName)
            put("MalayDrugName",        d.malayDrugName)
            put("GenericName",          d.genericName)
            put("Strength",             d.strength)
            put("DosageForm",           d.dosageForm)
            // QuantityDispensed reads null as zero.
            putDec("QuantityDispensed", d.quantityDispensed)
            put("DosageInstruction",    d.dosageInstruction)
            put("Indication",           d.indication)
            put("Warnings",             d.warnings)
            put("StorageCondition",     d.storageCondition)
            // DispensingDate and ExpiryDate are nullable dates.
            putDate("DispensingDate",   d.dispensingDate)
            putDate("ExpiryDate",       d.expiryDate)
            put("BatchNo",              d.batchNo)
            // The pharmacist and pharmacy strings read as empty when absent.
            put("PharmacistName",       d.pharmacistName)
            put("PharmacistLicenseNo",  d.pharmacistLicenseNo)
            put("PharmacyName",         d.pharmacyName)
            put("PharmacyAddress",      d.pharmacyAddress)
            // PrintCount reads as 0 when absent.
            put("PrintCount",           d.printCount)
            putOdt("LastPrintedAt",     d.lastPrintedAt)
            // putSync receives the node as this, because it is a member function taking the node
            // explicitly.
            putSync(this, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
            // The serialised text is the value of run and so the function result.
            mapper.writeValueAsString(this)
        }

    /**
     * Decodes a DispensedDrugLabel; only its id is required.
     */
    fun decodeDispensedDrugLabel(json: String): DispensedDrugLabel {
        val t = mapper.readTree(json)
        // SyncStatus::valueOf is exact, so an unknown sync name throws here.
        return DispensedDrugLabel(
            dispensedDrugLabelId = t.uuid("DispensedDrugLabelId") ?: error("DispensedDrugLabel.DispensedDrugLabelId missing"),
            ticketId             = t.uuid("TicketId") ?: EMPTY_UUID,
            lineItemId           = t.uuid("LineItemId") ?: EMPTY_UUID,
            productId            = t.uuid("ProductId") ?: EMPTY_UUID,
            prescriptionId       = t.uuid("PrescriptionId"),
            patientName          = t.str("PatientName").orEmpty(),
            drugName             = t.str("DrugName").orEmpty(),
            thaiDrugName         = t.str("ThaiDrugName"),
            malayDrugName        = t.str("MalayDrugName"),
            genericName          = t.str("GenericName"),
            strength             = t.str("Strength"),
            dosageForm           = t.str("DosageForm"),
            quantityDispensed    = t.dec("QuantityDispensed") ?: BigDecimal.ZERO,
            dosageInstruction    = t.str("DosageInstruction").orEmpty(),
            indication           = t.str("Indication"),
            warnings             = t.str("Warnings"),
            storageCondition     = t.str("StorageCondition"),
            dispensingDate       = t.date("DispensingDate"),
            expiryDate           = t.date("ExpiryDate"),
            batchNo              = t.str("BatchNo"),
            pharmacistName       = t.str("PharmacistName").orEmpty(),
            pharmacistLicenseNo  = t.str("PharmacistLicenseNo").orEmpty(),
            pharmacyName         = t.str("PharmacyName").orEmpty(),
            pharmacyAddress      = t.str("PharmacyAddress").orEmpty(),
            printCount           = t.intOrNull("PrintCount") ?: 0,
            lastPrintedAt        = t.odt("LastPrintedAt"),
            syncStatus           = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection    = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp     = t.odt("DrainedTimestamp"),
            lastSyncError        = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  ComplianceLog
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeComplianceLog(l: ComplianceLog): String =
        mapper.createObjectNode().run {
            // Compliance logs write the sale, patient id, drug and pharmacist fields.
            put("ComplianceLogId",          l.complianceLogId.toString())
            put("TicketId",                 l.ticketId.toString())
            putGuid("CustomerId",           l.customerId)
            // PatientIdType and PatientIdValue use plain put, so null becomes JSON null.
            put("PatientIdType",            l.patientIdType)
            put("PatientIdValue",           l.patientIdValue)
            put("ProductId",                l.productId.toString())
            put("ProductName",              l.productName)
            // DrugCategory is written by name or null; unknown names read back as OTC.
            putEnumName(this, "DrugCategory",     l.drugCategory)
            // Quantity reads null as zero.
            putDec("Quantity",              l.quantity)
            put("BatchNo",                  l.batchNo)
            // PharmacistAuthorizationId may be JSON null.
            putGuid("PharmacistAuthorizationId", l.pharmacistAuthorizationId)
            put("PharmacistLicenseNo",      l.pharmacistLicenseNo)
            // Action reads as an empty string when absent.
            put("Action",                   l.action)
            putOdt("Timestamp",             l.timestamp)
            // The prescription block is written only when SupplyBasis is set; otherwise those keys
            // are absent and all decode to null.
            if (l.supplyBasis != null) {
                put("SupplyBasis",          l.supplyBasis)
                putStr("PrescriberName",    l.prescriberName)
                putStr("PrescriberRegistrationNo", l.prescriberRegistrationNo)
                putStr("PrescriptionNo",    l.prescriptionNo)
                // PrescriptionDate is a nullable date.
                putDate("PrescriptionDate", l.prescriptionDate)
                putStr("SupplyReason",      l.supplyReason)
            }
            // Sync keys close the object.
            putSync(this, l.syncStatus, l.lastSyncDirection, l.drainedTimestamp, l.lastSyncError)
            // The serialised text is returned from run.
            mapper.writeValueAsString(this)
        }

    /**
     * Decodes a ComplianceLog; only its id is required.
     */
    fun decodeComplianceLog(json: String): ComplianceLog {
        val t = mapper.readTree(json)
        // Timestamp stays nullable here, unlike records that fall back to epoch time.
        return ComplianceLog(
            complianceLogId            = t.uuid("ComplianceLogId") ?: error("ComplianceLog.ComplianceLogId missing"),
            ticketId                   = t.uuid("TicketId") ?: EMPTY_UUID,
            customerId                 = t.uuid("CustomerId"),
            patientIdType              = t.str("PatientIdType"),
            patientIdValue             = t.str("PatientIdValue"),
            productId                  = t.uuid("ProductId") ?: EMPTY_UUID,
            productName                = t.str("ProductName").orEmpty(),
            drugCategory               = t.str("DrugCategory")?.let { runCatching { DrugCategory.valueOf(it) }.getOrNull() } ?: DrugCategory.OTC,
            quantity                   = t.dec("Quantity") ?: BigDecimal.ZERO,
            batchNo                    = t.str("BatchNo"),
            pharmacistAuthorizationId  = t.uuid("PharmacistAuthorizationId"),
            pharmacistLicenseNo        = t.str("PharmacistLicenseNo"),
            action                     = t.str("Action").orEmpty(),
            timestamp                  = t.odt("Timestamp"),
            supplyBasis                = t.str("SupplyBasis"),
            prescriberName             = t.str("PrescriberName"),
            prescriberRegistrationNo   = t.str("PrescriberRegistrationNo"),
            prescriptionNo             = t.str("PrescriptionNo"),
            prescriptionDate           = t.date("PrescriptionDate"),
            supplyReason               = t.str("SupplyReason"),
            syncStatus                 = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection          = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp           = t.odt("DrainedTimestamp"),
            lastSyncError              = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  InsuranceClaim
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeInsuranceClaim(c: InsuranceClaim): String =
        mapper.createObjectNode().run {
            // Insurance claims link a ticket, a panel and a customer with amounts and status.
            put("InsuranceClaimId",   c.insuranceClaimId.toString())
            put("TicketId",           c.ticketId.toString())
            put("InsurancePanelId",   c.insurancePanelId.toString())
            put("PanelName",          c.panelName)
            put("CustomerId",         c.customerId.toString())
            put("GlReferenceNo",      c.glReferenceNo)
            put("InsuranceCardNo",    c.insuranceCardNo)
            // ClaimAmount and CopayAmount read null as zero.
            putDec("ClaimAmount",     c.claimAmount)
            putDec("CopayAmount",     c.copayAmount)
            // Status is a free string that reads as "Pending" when absent.
            put("Status",             c.status)
            // ClaimDate is a nullable date.
            putDate("ClaimDate",      c.claimDate)
            put("RejectionReason",    c.rejectionReason)
            // Sync keys close the object.
            putSync(this, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
            mapper.writeValueAsString(this)
        }

    /**
     * Decodes an InsuranceClaim; only its id is required.
     */
    fun decodeInsuranceClaim(json: String): InsuranceClaim {
        val t = mapper.readTree(json)
        // The three linked ids fall back to EMPTY_UUID.
        return InsuranceClaim(
            insuranceClaimId = t.uuid("InsuranceClaimId") ?: error("InsuranceClaim.InsuranceClaimId missing"),
            ticketId         = t.uuid("TicketId") ?: EMPTY_UUID,
            insurancePanelId = t.uuid("InsurancePanelId") ?: EMPTY_UUID,
            panelName        = t.str("PanelName").orEmpty(),
            customerId       = t.uuid("CustomerId") ?: EMPTY_UUID,
            glReferenceNo    = t.str("GlReferenceNo"),
            insuranceCardNo  = t.str("InsuranceCardNo"),
            claimAmount      = t.dec("ClaimAmount") ?: BigDecimal.ZERO,
            copayAmount      = t.dec("CopayAmount") ?: BigDecimal.ZERO,
            status           = t.str("Status") ?: "Pending",
            claimDate        = t.date("ClaimDate"),
            rejectionReason  = t.str("RejectionReason"),
            syncStatus       = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp = t.odt("DrainedTimestamp"),
            lastSyncError    = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  PatientConsent
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodePatientConsent(c: PatientConsent): String =
        mapper.createObjectNode().run {
            // Patient consents record who granted what, when, and whether it was revoked.
            put("PatientConsentId",   c.patientConsentId.toString())
            put("CustomerId",         c.customerId.toString())
            put("CustomerName",       c.customerName)
            // ConsentType reads as an empty string when absent.
            put("ConsentType",        c.consentType)
            putStr("Scope",           c.scope)
            // IsGranted defaults to false on read.
            put("IsGranted",          c.isGranted)
            putStr("PatientIdType",   c.patientIdType)
            putStr("PatientIdValue",  c.patientIdValue)
            putGuid("RecordedByEmployeeId", c.recordedByEmployeeId)
            putStr("RecordedByName",  c.recordedByName)
            // ConsentedAt and RevokedAt are nullable timestamps.
            putOdt("ConsentedAt",     c.consentedAt)
            putOdt("RevokedAt",       c.revokedAt)
            // Sync keys close the object.
            putSync(this, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
            mapper.writeValueAsString(this)
        }

    /**
     * Decodes a PatientConsent; only its id is required.
     */
    @Throws(JsonMappingException::class)
    fun decodePatientConsent(json: String): PatientConsent {
        val t = mapper.readTree(json)
        // CustomerId falls back to EMPTY_UUID.
        return PatientConsent(
            patientConsentId      = t.uuid("PatientConsentId") ?: error("PatientConsent.PatientConsentId missing"),
            customerId            = t.uuid("CustomerId") ?: EMPTY_UUID,
            customerName          = t.str("CustomerName").orEmpty(),
            consentType           = t.str("ConsentType").orEmpty(),
            scope                 = t.str("Scope"),
            isGranted             = t.bool("IsGranted"),
            patientIdType         = t.str("PatientIdType"),
            patientIdValue        = t.str("PatientIdValue"),
            recordedByEmployeeId  = t.uuid("RecordedByEmployeeId"),
            recordedByName        = t.str("RecordedByName"),
            consentedAt           = t.odt("ConsentedAt"),
            revokedAt             = t.odt("RevokedAt"),
            syncStatus            = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection     = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp      = t.odt("DrainedTimestamp"),
            lastSyncError         = t.str("LastSyncError"),
        )
    }

    /**
     * JSON encoding and decoding of the model entities. Nullable fields are written as
     * explicit nulls rather than omitted.
     */
    fun encodeClinicalAlert(a: ClinicalAlert): String {
        // Clinical alerts link ticket, customer and product with an alert type and override
        // details.
        val n = mapper.createObjectNode()
        n.put("ClinicalAlertId", a.clinicalAlertId.toString())
        n.put("TicketId", a.ticketId.toString())
        n.put("CustomerId", a.customerId.toString())
        n.put("ProductId", a.productId.toString())
        // AlertType is written by name or null; unknown names read back as Allergy.
        putEnumName(n, "AlertType", a.alertType)
        n.put("Message", a.message)
        n.putStr("Detail", a.detail)
        // WasOverridden defaults to false on read.
        n.put("WasOverridden", a.wasOverridden)
        n.putGuid("OverriddenByEmployeeId", a.overriddenByEmployeeId)
        n.putStr("OverrideReason", a.overrideReason)
        // AlertedAt and ResolvedAt are nullable timestamps.
        n.putOdt("AlertedAt", a.alertedAt)
        n.putOdt("ResolvedAt", a.resolvedAt)
        // Sync keys close the object.
        putSync(n, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a ClinicalAlert; only its id is required.
     */
    fun decodeClinicalAlert(json: String): ClinicalAlert {
        val n = mapper.readTree(json)
        // Message reads as an empty string when absent.
        return ClinicalAlert(
            clinicalAlertId = checkNotNull(n.uuid("ClinicalAlertId")) { "ClinicalAlert.ClinicalAlertId missing" },
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            alertType = n.str("AlertType")?.let { runCatching { ClinicalAlertType.valueOf(it) }.getOrNull() }
                ?: ClinicalAlertType.Allergy,
            message = n.str("Message").orEmpty(),
            detail = n.str("Detail"),
            wasOverridden = n.bool("WasOverridden"),
            overriddenByEmployeeId = n.uuid("OverriddenByEmployeeId"),
            overrideReason = n.str("OverrideReason"),
            alertedAt = n.odt("AlertedAt"),
            resolvedAt = n.odt("ResolvedAt"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /** Writes the enum's name, or an explicit null when there is none. */
    private fun putEnumName(n: ObjectNode, name: String, e: Enum<*>?) {
        // run lets the null branch write JSON null and then return from putEnumName itself.
        val v = e ?: run {
            n.putNull(name)
            return
        }
        // Only the name is written, never the ordinal, so reordering enum entries does not change
        // the output.
        n.put(name, v.name)
    }

    /**
     * Writes the four sync keys shared by most synced records in one fixed order.
     */
    private fun putSync(
        n: ObjectNode,
        status: SyncStatus,
        direction: SyncDirection,
        drained: java.time.OffsetDateTime?,
        lastError: String?,
    ) {
        // Both enum names are non-null here.
        n.put("SyncStatus", status.name)
        n.put("LastSyncDirection", direction.name)
        // DrainedTimestamp and LastSyncError may be JSON null.
        n.putOdt("DrainedTimestamp", drained)
        n.putStr("LastSyncError", lastError)
    }

    /**
     * Vehicles write customer link, plate, kind, description fields and odometer, then sync keys.
     */
    fun encodeVehicle(v: Vehicle): String {
        val n = mapper.createObjectNode()
        n.put("VehicleId", v.vehicleId.toString())
        n.put("CustomerId", v.customerId.toString())
        // PlateNo is written as stored; the decoder passes the read value through
        // Vehicle.normalizePlate, which receives null when the key is missing.
        n.put("PlateNo", v.plateNo)
        n.putStr("Province", v.province)
        // Kind is written by name or null; unknown names read as Car.
        putEnumName(n, "Kind", v.kind)
        n.putStr("Make", v.make)
        n.putStr("Model", v.model)
        // Year is explicit null when unknown.
        n.putInt("Year", v.year)
        n.putStr("Vin", v.vin)
        n.putStr("Colour", v.colour)
        n.putStr("TyreSizeFront", v.tyreSizeFront)
        n.putStr("TyreSizeRear", v.tyreSizeRear)
        // CurrentOdometer is explicit null when unknown; OdometerAsOf is a nullable timestamp.
        n.putInt("CurrentOdometer", v.currentOdometer)
        n.putOdt("OdometerAsOf", v.odometerAsOf)
        n.putStr("Notes", v.notes)
        n.put("IsDiscontinued", v.isDiscontinued)
        // Sync keys close the object.
        putSync(n, v.syncStatus, v.lastSyncDirection, v.drainedTimestamp, v.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a Vehicle; only VehicleId is required.
     */
    fun decodeVehicle(json: String): Vehicle {
        val n = mapper.readTree(json)
        // CustomerId falls back to EMPTY_UUID.
        return Vehicle(
            vehicleId = checkNotNull(n.uuid("VehicleId")) { "Vehicle.VehicleId missing" },
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            plateNo = Vehicle.normalizePlate(n.str("PlateNo")),
            province = n.str("Province"),
            kind = n.str("Kind")?.let { runCatching { VehicleKind.valueOf(it) }.getOrNull() } ?: VehicleKind.Car,
            make = n.str("Make"),
            model = n.str("Model"),
            year = n.intOrNull("Year"),
            vin = n.str("Vin"),
            colour = n.str("Colour"),
            tyreSizeFront = n.str("TyreSizeFront"),
            tyreSizeRear = n.str("TyreSizeRear"),
            currentOdometer = n.intOrNull("CurrentOdometer"),
            odometerAsOf = n.odt("OdometerAsOf"),
            notes = n.str("Notes"),
            isDiscontinued = n.bool("IsDiscontinued"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /**
     * Service definitions describe duration, buffer, skill tags and booking limits.
     */
    fun encodeServiceDefinition(d: ServiceDefinition): String {
        val n = mapper.createObjectNode()
        n.put("ServiceDefinitionId", d.serviceDefinitionId.toString())
        n.put("ProductId", d.productId.toString())
        // Duration and BufferTime are ints that read as 0 when absent.
        n.put("Duration", d.duration)
        n.put("BufferTime", d.bufferTime)
        n.putStr("Color", d.color)
        val skills = n.putArray("SkillTags")
        // SkillTags are written as a plain string array.
        for (s in d.skillTags) skills.add(s)
        // MaxConcurrent reads as 1 when absent.
        n.put("MaxConcurrent", d.maxConcurrent)
        n.put("IsOnlineBookable", d.isOnlineBookable)
        n.put("SortOrder", d.sortOrder)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a ServiceDefinition; only its id is required.
     */
    fun decodeServiceDefinition(json: String): ServiceDefinition {
        val n = mapper.readTree(json)
        // IsOnlineBookable defaults to false.
        return ServiceDefinition(
            serviceDefinitionId = checkNotNull(n.uuid("ServiceDefinitionId")) {
                "ServiceDefinition.ServiceDefinitionId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            duration = n.intOrNull("Duration") ?: 0,
            bufferTime = n.intOrNull("BufferTime") ?: 0,
            color = n.str("Color"),
            skillTags = n.strList("SkillTags"),
            maxConcurrent = n.intOrNull("MaxConcurrent") ?: 1,
            isOnlineBookable = n.bool("IsOnlineBookable"),
            sortOrder = n.intOrNull("SortOrder") ?: 0,
        )
    }

    /**
     * Service intervals pair a product with distance and month limits and due-soon margins.
     */
    fun encodeServiceInterval(i: ServiceInterval): String {
        val n = mapper.createObjectNode()
        n.put("ServiceIntervalId", i.serviceIntervalId.toString())
        n.put("ProductId", i.productId.toString())
        n.put("Name", i.name)
        // Nullable numbers are written as explicit nulls, not omitted.
        if (i.everyKm == null) n.putNull("EveryKm") else n.put("EveryKm", i.everyKm)
        // EveryMonths behaves the same way.
        if (i.everyMonths == null) n.putNull("EveryMonths") else n.put("EveryMonths", i.everyMonths)
        // DueSoonKm reads as 500 when absent and DueSoonDays as 14.
        n.put("DueSoonKm", i.dueSoonKm)
        n.put("DueSoonDays", i.dueSoonDays)
        n.put("IsDiscontinued", i.isDiscontinued)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a ServiceInterval; only its id is required.
     */
    fun decodeServiceInterval(json: String): ServiceInterval {
        val n = mapper.readTree(json)
        // Name reads as an empty string when absent.
        return ServiceInterval(
            serviceIntervalId = checkNotNull(n.uuid("ServiceIntervalId")) {
                "ServiceInterval.ServiceIntervalId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            name = n.str("Name").orEmpty(),
            everyKm = n.intOrNull("EveryKm"),
            everyMonths = n.intOrNull("EveryMonths"),
            dueSoonKm = n.intOrNull("DueSoonKm") ?: 500,
            dueSoonDays = n.intOrNull("DueSoonDays") ?: 14,
            isDiscontinued = n.bool("IsDiscontinued"),
        )
    }

    /**
     * Commission rules hold a product's provider and assistant percentages. Tickets embed these
     * encoded strings in ServiceCommissionRules.
     */
    fun encodeCommissionRule(r: CommissionRule): String {
        val n = mapper.createObjectNode()
        n.put("CommissionRuleId", r.commissionRuleId.toString())
        n.put("ProductId", r.productId.toString())
        // Both percentages read null as zero.
        n.putDec("CommissionPercent", r.commissionPercent)
        n.putDec("AssistantPercent", r.assistantPercent)
        // IsActive defaults to false on read.
        n.put("IsActive", r.isActive)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes a CommissionRule; only its id is required.
     */
    fun decodeCommissionRule(json: String): CommissionRule {
        val n = mapper.readTree(json)
        // Named arguments put isActive before assistantPercent, so the call does not depend on
        // constructor order.
        return CommissionRule(
            commissionRuleId = checkNotNull(n.uuid("CommissionRuleId")) {
                "CommissionRule.CommissionRuleId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            commissionPercent = n.dec("CommissionPercent") ?: BigDecimal.ZERO,
            isActive = n.bool("IsActive"),
            assistantPercent = n.dec("AssistantPercent") ?: BigDecimal.ZERO,
        )
    }

    /**
     * Commission records write amounts, status, kind, role and reversal links, then sync keys.
     */
    fun encodeCommissionRecord(c: CommissionRecord): String {
        val n = mapper.createObjectNode()
        n.put("CommissionRecordId", c.commissionRecordId.toString())
        n.put("EmployeeId", c.employeeId.toString())
        n.put("TicketId", c.ticketId.toString())
        n.putGuid("ServiceAppointmentId", c.serviceAppointmentId)
        n.put("ProductId", c.productId.toString())
        // ServiceAmount, CommissionPercent and CommissionAmount read null as zero.
        n.putDec("ServiceAmount", c.serviceAmount)
        n.putDec("CommissionPercent", c.commissionPercent)
        n.putDec("CommissionAmount", c.commissionAmount)
        n.putDate("Date", c.date)
        // Status, Kind and Role are written by name or null.
        putEnumName(n, "Status", c.status)
        n.putGuid("LineItemId", c.lineItemId)
        putEnumName(n, "Kind", c.kind)
        putEnumName(n, "Role", c.role)
        n.putStr("Description", c.description)
        n.putStr("ReceiptNo", c.receiptNo)
        n.putStr("Note", c.note)
        // ReversesCommissionRecordId links a reversal to the record it cancels.
        n.putGuid("ReversesCommissionRecordId", c.reversesCommissionRecordId)
        n.putGuid("ReturnedReceiptId", c.returnedReceiptId)
        // Sync keys close the object.
        putSync(n, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    // CommissionRecord: unknown Status / Kind / Role names fall back to Pending / Earning / Provider.
    // Optionals that are absent on the wire are null; absent non-null ids use EMPTY_UUID.
    fun decodeCommissionRecord(json: String): CommissionRecord {
        // Parses once; checkNotNull gives IllegalStateException for a missing id.
        val t = mapper.readTree(json)
        // The id is checked before the constructor call so the failure message names this field.
        val id = checkNotNull(t.uuid("CommissionRecordId")) { "CommissionRecord.CommissionRecordId missing" }
        // Date falls back to JSON_EPOCH_DATE, and the sync enums use exact valueOf.
        return CommissionRecord(
            commissionRecordId = id,
            employeeId = t.uuid("EmployeeId") ?: EMPTY_UUID,
            ticketId = t.uuid("TicketId") ?: EMPTY_UUID,
            serviceAppointmentId = t.uuid("ServiceAppointmentId"),
            productId = t.uuid("ProductId") ?: EMPTY_UUID,
            serviceAmount = t.dec("ServiceAmount") ?: BigDecimal.ZERO,
            commissionPercent = t.dec("CommissionPercent") ?: BigDecimal.ZERO,
            commissionAmount = t.dec("CommissionAmount") ?: BigDecimal.ZERO,
            date = t.date("Date") ?: JSON_EPOCH_DATE,
            status = t.str("Status")?.let { runCatching { CommissionStatus.valueOf(it) }.getOrNull() } ?: CommissionStatus.Pending,
            syncStatus = t.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = t.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = t.odt("DrainedTimestamp"),
            lastSyncError = t.str("LastSyncError"),
            lineItemId = t.uuid("LineItemId"),
            kind = t.str("Kind")?.let { runCatching { CommissionKind.valueOf(it) }.getOrNull() } ?: CommissionKind.Earning,
            role = t.str("Role")?.let { runCatching { CommissionRole.valueOf(it) }.getOrNull() } ?: CommissionRole.Provider,
            description = t.str("Description"),
            receiptNo = t.str("ReceiptNo"),
            note = t.str("Note"),
            reversesCommissionRecordId = t.uuid("ReversesCommissionRecordId"),
            returnedReceiptId = t.uuid("ReturnedReceiptId"))
    }

    // ServiceAppointment: TicketId is optional on the wire; StartTime and EndTime are required.

    fun encodeServiceAppointment(a: ServiceAppointment): String = mapper.createObjectNode().run {
        // Inside run, this is the new node; the final expression returns the JSON text.
        put("ServiceAppointmentId", a.serviceAppointmentId.toString())
        put("CustomerId", a.customerId.toString())
        put("EmployeeId", a.employeeId.toString())
        put("ProductId", a.productId.toString())
        put("ServiceDefinitionId", a.serviceDefinitionId.toString())
        // TicketId may be JSON null.
        putGuid("TicketId", a.ticketId)
        // StartTime and EndTime may be written as JSON null, but the decoder rejects either being
        // absent.
        putOdt("StartTime", a.startTime)
        putOdt("EndTime", a.endTime)
        // Duration reads as 0 when absent.
        put("Duration", a.duration)
        // Status and Source are written by name and read with exact valueOf.
        putEnumName(this, "Status", a.status)
        putStr("CustomerName", a.customerName)
        putStr("CustomerPhone", a.customerPhone)
        putStr("Notes", a.notes)
        putStr("CancellationReason", a.cancellationReason)
        putEnumName(this, "Source", a.source)
        // DepositAmount stays nullable; DepositPaid defaults to false.
        putDec("DepositAmount", a.depositAmount)
        put("DepositPaid", a.depositPaid)
        // RebookedFromAppointmentId links a rebooked appointment to its origin.
        putGuid("RebookedFromAppointmentId", a.rebookedFromAppointmentId)
        putOdt("MovedFromStartTime", a.movedFromStartTime)
        // ChangedAt is a plain string, not parsed as a timestamp.
        putStr("ChangedAt", a.changedAt)
        // Sync keys close the object.
        putSync(this, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        mapper.writeValueAsString(this)
    }

    /**
     * Decodes a ServiceAppointment.
     */
    fun decodeServiceAppointment(json: String): ServiceAppointment {
        val t = mapper.readTree(json)
        // The id is checked first, before the other fields.
        val id = checkNotNull(t.uuid("ServiceAppointmentId")) { "ServiceAppointment.ServiceAppointmentId missing" }
        // Status falls back to Booked and Source to WalkIn only when absent; unknown names throw.
        return ServiceAppointment(
            serviceAppointmentId = id,
            customerId = t.uuid("CustomerId") ?: EMPTY_UUID,
            employeeId = t.uuid("EmployeeId") ?: EMPTY_UUID,
            productId = t.uuid("ProductId") ?: EMPTY_UUID,
            serviceDefinitionId = t.uuid("ServiceDefinitionId") ?: EMPTY_UUID,
            ticketId = t.uuid("TicketId"),
            startTime = checkNotNull(t.odt("StartTime")) { "ServiceAppointment.StartTime missing" },
            endTime = checkNotNull(t.odt("EndTime")) { "ServiceAppointment.EndTime missing" },
            duration = t.intOrNull("Duration") ?: 0,
            status = t.str("Status")?.let { AppointmentStatus.valueOf(it) } ?: AppointmentStatus.Booked,
            customerName = t.str("CustomerName"),
            customerPhone = t.str("CustomerPhone"),
            notes = t.str("Notes"),
            cancellationReason = t.str("CancellationReason"),
            source = t.str("Source")?.let { AppointmentSource.valueOf(it) } ?: AppointmentSource.WalkIn,
            depositAmount = t.dec("DepositAmount"),
            depositPaid = t.bool("DepositPaid"),
            syncStatus = t.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = t.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = t.odt("DrainedTimestamp"),
            lastSyncError = t.str("LastSyncError"),
            rebookedFromAppointmentId = t.uuid("RebookedFromAppointmentId"),
            movedFromStartTime = t.odt("MovedFromStartTime"),
            changedAt = t.str("ChangedAt"))
    }

    // ServicePackage — flat scalars; Price decodes to 0 when absent.

    fun encodeServicePackage(p: ServicePackage): String = mapper.createObjectNode().run {
        // Service packages write name, links, session count, price and validity.
        put("ServicePackageId", p.servicePackageId.toString())
        put("Name", p.name)
        put("ProductId", p.productId.toString())
        put("ServiceProductId", p.serviceProductId.toString())
        // TotalSessions reads as 0 when absent.
        put("TotalSessions", p.totalSessions)
        putDec("Price", p.price)
        // ValidityDays is explicit null when unlimited.
        putInt("ValidityDays", p.validityDays)
        // IsActive defaults to true on read.
        put("IsActive", p.isActive)
        // Sync keys close the object.
        putSync(this, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        mapper.writeValueAsString(this)
    }

    /**
     * Decodes a ServicePackage.
     */
    fun decodeServicePackage(json: String): ServicePackage {
        val t = mapper.readTree(json)
        // The id is checked first.
        val id = checkNotNull(t.uuid("ServicePackageId")) { "ServicePackage.ServicePackageId missing" }
        // The sync enums tolerate unknown names through runCatching.
        return ServicePackage(
            servicePackageId = id,
            name = t.str("Name") ?: "",
            productId = t.uuid("ProductId") ?: EMPTY_UUID,
            serviceProductId = t.uuid("ServiceProductId") ?: EMPTY_UUID,
            totalSessions = t.intOrNull("TotalSessions") ?: 0,
            price = t.dec("Price") ?: BigDecimal.ZERO,
            validityDays = t.intOrNull("ValidityDays"),
            isActive = t.bool("IsActive", true),
            syncStatus = t.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = t.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = t.odt("DrainedTimestamp"),
            lastSyncError = t.str("LastSyncError"))
    }

    // CustomerPackageBalance — flat scalars.

    fun encodeCustomerPackageBalance(b: CustomerPackageBalance): String = mapper.createObjectNode().run {
        // Package balances write sessions used and remaining, purchase and expiry, pricing and
        // customer snapshot fields.
        put("CustomerPackageBalanceId", b.customerPackageBalanceId.toString())
        put("CustomerId", b.customerId.toString())
        put("ServicePackageId", b.servicePackageId.toString())
        put("TicketId", b.ticketId.toString())
        // TotalSessions and UsedSessions read as 0 when absent.
        put("TotalSessions", b.totalSessions)
        put("UsedSessions", b.usedSessions)
        // PurchaseDate is required by the decoder; ExpiryDate is nullable.
        putOdt("PurchaseDate", b.purchaseDate)
        putOdt("ExpiryDate", b.expiryDate)
        // Status is written by name or null; an absent key reads as Active, an unknown name
        // throws.
        putEnumName(this, "Status", b.status)
        putStr("PackageName", b.packageName)
        put("ServiceProductId", b.serviceProductId.toString())
        putStr("ServiceName", b.serviceName)
        // PricePaid, SinglePrice and RefundedAmount read null as zero.
        putDec("PricePaid", b.pricePaid)
        putDec("SinglePrice", b.singlePrice)
        putStr("ReceiptNo", b.receiptNo)
        putStr("CustomerName", b.customerName)
        putStr("CustomerPhone", b.customerPhone)
        putDec("RefundedAmount", b.refundedAmount)
        // LedgerTracked defaults to false on read.
        put("LedgerTracked", b.ledgerTracked)
        // Sync keys close the object.
        putSync(this, b.syncStatus, b.lastSyncDirection, b.drainedTimestamp, b.lastSyncError)
        mapper.writeValueAsString(this)
    }

    // JSON encoding and decoding of customer package balances, package wallet entries,
    // appointment deposits and staff schedules.
    // ── CustomerPackageBalance ──
    fun decodeCustomerPackageBalance(json: String): CustomerPackageBalance {
        // The non-null assertion turns a null tree into NullPointerException before any field is
        // read.
        val o = mapper.readTree(json)!!
        // Both the id and PurchaseDate are required.
        return CustomerPackageBalance(
            customerPackageBalanceId = o.uuid("CustomerPackageBalanceId") ?: error("CustomerPackageBalance.CustomerPackageBalanceId missing"),
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            servicePackageId = o.uuid("ServicePackageId") ?: EMPTY_UUID,
            ticketId = o.uuid("TicketId") ?: EMPTY_UUID,
            totalSessions = o.intOrNull("TotalSessions") ?: 0,
            usedSessions = o.intOrNull("UsedSessions") ?: 0,
            purchaseDate = o.odt("PurchaseDate") ?: error("CustomerPackageBalance.PurchaseDate missing"),
            expiryDate = o.odt("ExpiryDate"),
            status = o.str("Status")?.let { PackageStatus.valueOf(it) } ?: PackageStatus.Active,
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
            packageName = o.str("PackageName"),
            serviceProductId = o.uuid("ServiceProductId") ?: EMPTY_UUID,
            serviceName = o.str("ServiceName"),
            pricePaid = o.dec("PricePaid") ?: BigDecimal.ZERO,
            singlePrice = o.dec("SinglePrice") ?: BigDecimal.ZERO,
            receiptNo = o.str("ReceiptNo"),
            customerName = o.str("CustomerName"),
            customerPhone = o.str("CustomerPhone"),
            refundedAmount = o.dec("RefundedAmount") ?: BigDecimal.ZERO,
            ledgerTracked = o.bool("LedgerTracked"),
        )
    }

    // ── PackageWalletEntry ──
    fun encodePackageWalletEntry(e: PackageWalletEntry): String = with(mapper) {
        // apply builds the node, and let hands it to the mapper's writeValueAsString inside with.
        createObjectNode().apply {
            put("PackageWalletEntryId", e.packageWalletEntryId.toString())
            put("CustomerPackageBalanceId", e.customerPackageBalanceId.toString())
            put("CustomerId", e.customerId.toString())
            // Kind is written by name or null; unknown names read as Adjusted.
            putEnumName(this, "Kind", e.kind)
            // Sessions and RemainingAfter read as 0 when absent.
            put("Sessions", e.sessions)
            put("RemainingAfter", e.remainingAfter)
            putGuid("TicketId", e.ticketId)
            putGuid("LineItemId", e.lineItemId)
            putStr("ReceiptNo", e.receiptNo)
            putGuid("ReturnedReceiptId", e.returnedReceiptId)
            putGuid("EmployeeId", e.employeeId)
            putStr("EmployeeName", e.employeeName)
            putStr("DeviceCode", e.deviceCode)
            putStr("By", e.by)
            putStr("Reason", e.reason)
            // Amount reads null as zero.
            putDec("Amount", e.amount)
            // OccurredAt falls back to JSON_EPOCH_TIME; AppliedAt stays nullable.
            putOdt("OccurredAt", e.occurredAt)
            putOdt("AppliedAt", e.appliedAt)
            // IsUnbacked defaults to false on read.
            put("IsUnbacked", e.isUnbacked)
            // Resolution is written by name or null; unknown names read as None.
            putEnumName(this, "Resolution", e.resolution)
            putStr("ResolvedBy", e.resolvedBy)
            putOdt("ResolvedAt", e.resolvedAt)
            putGuid("ResolutionTicketId", e.resolutionTicketId)
            // Sync keys close the object.
            putSync(this, e.syncStatus, e.lastSyncDirection, e.drainedTimestamp, e.lastSyncError)
        }.let { writeValueAsString(it) }
    }

    /**
     * Decodes a PackageWalletEntry; only its id is required.
     */
    fun decodePackageWalletEntry(json: String): PackageWalletEntry {
        // The non-null assertion fails with NullPointerException if readTree returns null.
        val o = mapper.readTree(json)!!
        // The sync enums tolerate unknown names through runCatching.
        return PackageWalletEntry(
            packageWalletEntryId = o.uuid("PackageWalletEntryId") ?: error("PackageWalletEntry.PackageWalletEntryId missing"),
            customerPackageBalanceId = o.uuid("CustomerPackageBalanceId") ?: EMPTY_UUID,
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            kind = o.str("Kind")?.let { runCatching { PackageWalletEntryKind.valueOf(it) }.getOrNull() } ?: PackageWalletEntryKind.Adjusted,
            sessions = o.intOrNull("Sessions") ?: 0,
            remainingAfter = o.intOrNull("RemainingAfter") ?: 0,
            ticketId = o.uuid("TicketId"),
            lineItemId = o.uuid("LineItemId"),
            receiptNo = o.str("ReceiptNo"),
            returnedReceiptId = o.uuid("ReturnedReceiptId"),
            employeeId = o.uuid("EmployeeId"),
            employeeName = o.str("EmployeeName"),
            deviceCode = o.str("DeviceCode"),
            by = o.str("By"),
            reason = o.str("Reason"),
            amount = o.dec("Amount") ?: BigDecimal.ZERO,
            occurredAt = o.odt("OccurredAt") ?: JSON_EPOCH_TIME,
            appliedAt = o.odt("AppliedAt"),
            isUnbacked = o.bool("IsUnbacked"),
            resolution = o.str("Resolution")?.let { runCatching { PackageConflictResolution.valueOf(it) }.getOrNull() } ?: PackageConflictResolution.None,
            resolvedBy = o.str("ResolvedBy"),
            resolvedAt = o.odt("ResolvedAt"),
            resolutionTicketId = o.uuid("ResolutionTicketId"),
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
        )
    }

    // ── AppointmentDeposit ──
    fun encodeAppointmentDeposit(d: AppointmentDeposit): String = with(mapper) {
        // Deposits write the appointment link, kind, amount, payment details and occurrence time.
        createObjectNode().apply {
            put("AppointmentDepositId", d.appointmentDepositId.toString())
            put("ServiceAppointmentId", d.serviceAppointmentId.toString())
            put("CustomerId", d.customerId.toString())
            putStr("CustomerName", d.customerName)
            // Kind is written by name or null, but the decoder requires it and throws for a
            // missing or unknown name.
            putEnumName(this, "Kind", d.kind)
            // Amount reads null as zero.
            putDec("Amount", d.amount)
            putStr("Method", d.method)
            putStr("Reference", d.reference)
            // PaymentId, TicketId and SalesTillId may be JSON null.
            putGuid("PaymentId", d.paymentId)
            putGuid("TicketId", d.ticketId)
            putStr("ReceiptNo", d.receiptNo)
            putGuid("SalesTillId", d.salesTillId)
            putStr("DeviceCode", d.deviceCode)
            putStr("By", d.by)
            putStr("Note", d.note)
            // OccurredAt falls back to JSON_EPOCH_TIME on read.
            putOdt("OccurredAt", d.occurredAt)
            // Sync keys close the object.
            putSync(this, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        }.let { writeValueAsString(it) }
    }

    /**
     * Decodes an AppointmentDeposit; its id and Kind are both required.
     */
    @Throws(JsonMappingException::class)
    fun decodeAppointmentDeposit(json: String): AppointmentDeposit {
        // The non-null assertion fails with NullPointerException if readTree returns null.
        val o = mapper.readTree(json)!!
        // A missing Kind raises IllegalStateException, an unknown one IllegalArgumentException
        // from valueOf.
        return AppointmentDeposit(
            appointmentDepositId = o.uuid("AppointmentDepositId") ?: error("AppointmentDeposit.AppointmentDepositId missing"),
            serviceAppointmentId = o.uuid("ServiceAppointmentId") ?: EMPTY_UUID,
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            customerName = o.str("CustomerName"),
            kind = o.str("Kind")?.let { AppointmentDepositKind.valueOf(it) } ?: error("AppointmentDeposit.Kind missing"),
            amount = o.dec("Amount") ?: BigDecimal.ZERO,
            method = o.str("Method"),
            reference = o.str("Reference"),
            paymentId = o.uuid("PaymentId"),
            ticketId = o.uuid("TicketId"),
            receiptNo = o.str("ReceiptNo"),
            salesTillId = o.uuid("SalesTillId"),
            deviceCode = o.str("DeviceCode"),
            by = o.str("By"),
            note = o.str("Note"),
            occurredAt = o.odt("OccurredAt") ?: JSON_EPOCH_TIME,
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
        )
    }

    // ── StaffSchedule — breaks nest in the JSON ──
    fun encodeStaffSchedule(v: StaffSchedule): String = with(mapper) {
        // apply fills the node and let serialises it.
        createObjectNode().apply {
            put("StaffScheduleId", v.staffScheduleId.toString())
            put("EmployeeId", v.employeeId.toString())
            // DayOfWeek is an int or explicit null; SpecificDate is a nullable date.
            putInt("DayOfWeek", v.dayOfWeek)
            putDate("SpecificDate", v.specificDate)
            // TIME_ONLY drops fractions of a second, so 09:30:15.5 is written as "09:30:15".
            put("StartTime", v.startTime.format(TIME_ONLY))
            // EndTime uses the same format; both are required on read.
            put("EndTime", v.endTime.format(TIME_ONLY))
            // IsAvailable defaults to true on read.
            put("IsAvailable", v.isAvailable)
            // ScheduleType is written by name; an absent key reads as Recurring, an unknown name
            // throws.
            putEnumName(this, "ScheduleType", v.scheduleType)
            putStr("Note", v.note)
            // Each break is written as an object inside the schedule.
            val breaks = putArray("Breaks")
            for (sb in v.breaks) {
                breaks.addObject().apply {
                    // Break times use the same HH:mm:ss format.
                    put("Start", sb.start.format(TIME_ONLY))
                    put("End", sb.end.format(TIME_ONLY))
                    // Note is nullable.
                    putStr("Note", sb.note)
                }
            }
        }.let { writeValueAsString(it) }
    }

    /** Converts persisted entities to and from JSON, keyed by PascalCase property names. */
    fun decodeStaffSchedule(json: String): StaffSchedule {
        // Parses once; StaffScheduleId, StartTime and EndTime are required.
        val n = mapper.readTree(json)
        // LocalTime.parse accepts ISO times such as "09:30" or "09:30:15" and throws on malformed
        // text.
        return StaffSchedule(
            staffScheduleId = n.uuid("StaffScheduleId") ?: error("StaffSchedule.StaffScheduleId missing"),
            employeeId = n.uuid("EmployeeId") ?: EMPTY_UUID,
            dayOfWeek = n.intOrNull("DayOfWeek"),
            specificDate = n.date("SpecificDate"),
            startTime = LocalTime.parse(n.str("StartTime") ?: error("StaffSchedule.StartTime missing")),
            endTime = LocalTime.parse(n.str("EndTime") ?: error("StaffSchedule.EndTime missing")),
            isAvailable = n.bool("IsAvailable", true),
            scheduleType = n.str("ScheduleType")?.let { ScheduleType.valueOf(it) } ?: ScheduleType.Recurring,
            note = n.str("Note"),
            breaks = n.get("Breaks")?.takeIf { it.isArray }?.mapNotNull { b ->
                val s = b.str("Start")?.let { LocalTime.parse(it) }
                // End is only read once a start time is present
                val e = s?.let { b.str("End")?.let { LocalTime.parse(it) } }
                // A break is kept only when both times parse; a missing start or end drops it,
                // while malformed time text throws.
                if (s != null && e != null) ScheduleBreak(s, e, b.str("Note")) else null
            } ?: emptyList(),
        )
    }

    /**
     * Appointment policies write reminder lists, deposit rules, cancellation deadline and no-show
     * fee.
     */
    fun encodeAppointmentPolicy(p: AppointmentPolicy): String {
        val n = mapper.createObjectNode()
        n.put("AppointmentPolicyId", p.appointmentPolicyId.toString())
        n.put("Name", p.name)
        // Reminder lead hours are written as integers; the decoder's intList rejects any
        // non-integer element.
        n.putArray("ReminderLeadHours").also { a -> p.reminderLeadHours.forEach { a.add(it) } }
        // Reminder channels are plain strings.
        n.putArray("ReminderChannels").also { a -> p.reminderChannels.forEach { a.add(it) } }
        // RequireDeposit defaults to false on read.
        n.put("RequireDeposit", p.requireDeposit)
        // DepositAmount and DepositPercent stay nullable.
        n.putDec("DepositAmount", p.depositAmount)
        n.putDec("DepositPercent", p.depositPercent)
        // CancellationDeadlineHours is explicit null when unset.
        n.putInt("CancellationDeadlineHours", p.cancellationDeadlineHours)
        // NoShowFee stays nullable.
        n.putDec("NoShowFee", p.noShowFee)
        n.put("IsDefault", p.isDefault)
        // Sync keys close the object.
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    /**
     * Decodes an AppointmentPolicy; only its id is required.
     */
    @Throws(JsonProcessingException::class)
    fun decodeAppointmentPolicy(json: String): AppointmentPolicy {
        // Parses once.
        val n = mapper.readTree(json)
        // A fractional value in ReminderLeadHours makes intList throw IllegalArgumentException.
        return AppointmentPolicy(
            appointmentPolicyId = n.uuid("AppointmentPolicyId") ?: error("AppointmentPolicy.AppointmentPolicyId missing"),
            name = n.str("Name").orEmpty(),
            reminderLeadHours = n.intList("ReminderLeadHours"),
            reminderChannels = n.strList("ReminderChannels"),
            requireDeposit = n.bool("RequireDeposit"),
            depositAmount = n.dec("DepositAmount"),
            depositPercent = n.dec("DepositPercent"),
            cancellationDeadlineHours = n.intOrNull("CancellationDeadlineHours"),
            noShowFee = n.dec("NoShowFee"),
            isDefault = n.bool("IsDefault"),
            syncStatus = n.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /**
     * Stores write contact data, nested Address, TaxRegistration, Bakery, Storefront and
     * UpsellSettings objects, plus feature settings.
     */
    @Throws(JsonProcessingException::class)
    fun encodeStore(s: Store): String {
        val n = mapper.createObjectNode()
        // StoreId, Name and Code are non-null.
        n.put("StoreId", s.storeId.toString()); n.put("Name", s.name); n.put("Code", s.code)
        n.putStr("Telephone", s.telephone); n.putStr("Email", s.email)
        n.putStr("BusinessRegistration", s.businessRegistration); n.putStr("TimeZoneId", s.timeZoneId)
        // Address is always an object, even when all its fields are null.
        n.putObject("Address").also { a ->
            a.putStr("Street", s.address.street); a.putStr("Street2", s.address.street2)
            a.putStr("Line3", s.address.line3); a.putStr("City", s.address.city)
            a.putStr("Postcode", s.address.postcode); a.putStr("State", s.address.state)
            a.putStr("Country", s.address.country)
        }
        // TaxRegistration is likewise always an object.
        n.putObject("TaxRegistration").also { t ->
            t.putStr("CompanyRegistrationName", s.taxRegistration.companyRegistrationName)
            t.putStr("ThaiVatRegistrationNo", s.taxRegistration.thaiVatRegistrationNo)
            t.putStr("ThaiVatBranchNo", s.taxRegistration.thaiVatBranchNo)
            // IsThaiVatRegistered is the only boolean in the block and defaults to false.
            t.put("IsThaiVatRegistered", s.taxRegistration.isThaiVatRegistered)
            t.putStr("Tin", s.taxRegistration.tin)
            t.putStr("SstRegistrationNo", s.taxRegistration.sstRegistrationNo)
            t.putStr("RegistrationNo", s.taxRegistration.registrationNo)
            t.putStr("RegistrationType", s.taxRegistration.registrationType)
        }
        // The QR secret is stored as a plain nullable string field.
        n.putStr("MyInvoisQrSecret", s.myInvoisQrSecret)
        // FnbMode is decoded case-insensitively and becomes null when unknown.
        n.putStr("FnbMode", s.fnbMode?.name)   // nullable
        // Bakery settings go into their own object.
        n.putObject("Bakery").also { b ->
            b.putDec("DailyCapacityUnits", s.bakery.dailyCapacityUnits)
            // HoldHours and MinLeadDays are ints.
            b.put("HoldHours", s.bakery.holdHours); b.put("MinLeadDays", s.bakery.minLeadDays)
            b.putDec("DepositPercent", s.bakery.depositPercent)
            b.putDec("DefaultCapacityUnits", s.bakery.defaultCapacityUnits)
        }
        // Portion presets use the same writer as products.
        putPortionPresets(n, "PortionPresets", s.portionPresets)
        // Storefront settings go into their own object.
        n.putObject("Storefront").also { w ->
            w.put("Enabled", s.storefront.enabled); w.putStr("Slug", s.storefront.slug)
            w.put("DeliveryEnabled", s.storefront.deliveryEnabled)
            w.putDec("DeliveryFlatFee", s.storefront.deliveryFlatFee)
        }
        // TyreAgedStockThresholdMonths reads as 60 when absent.
        n.put("TyreAgedStockThresholdMonths", s.tyreAgedStockThresholdMonths)
        // LocalTime.toString gives "16:00" for whole minutes; the decoder parses it and falls back
        // to 16:00 when it is missing or unparsable.
        n.put("BuffetLunchCutoffTime", s.buffetLunchCutoffTime.toString())
        // BuffetTimerWarningMinutes reads as 10 when absent.
        n.put("BuffetTimerWarningMinutes", s.buffetTimerWarningMinutes)
        // BuffetOvertimeAlertSound and TakeawayEnabled default to true; SkipSeatingForm to false.
        n.put("BuffetOvertimeAlertSound", s.buffetOvertimeAlertSound)
        n.put("SkipSeatingForm", s.skipSeatingForm)
        n.put("TakeawayEnabled", s.takeawayEnabled)
        // Upsell settings go into their own object.
        n.putObject("UpsellSettings").also { u ->
            u.put("Enabled", s.upsellSettings.enabled)
            // EvaluationMode is decoded case-insensitively with AutoDebounce as fallback.
            u.put("EvaluationMode", s.upsellSettings.evaluationMode.name)
            // DebounceMilliseconds reads as 1000 when absent.
            u.put("DebounceMilliseconds", s.upsellSettings.debounceMilliseconds)
            u.put("ToastDismissSeconds", s.upsellSettings.toastDismissSeconds)
            // MaxSuggestionsPerTransaction reads as 5 when absent.
            u.put("MaxSuggestionsPerTransaction", s.upsellSettings.maxSuggestionsPerTransaction)
            // ProximityThresholdPercent reads as 20 when absent.
            u.put("ProximityThresholdPercent", s.upsellSettings.proximityThresholdPercent)
        }
        // The making-charge mode is written by name; makingChargeMode also accepts a numeric cs.
        n.put("JewelleryDefaultMakingChargeMode", s.jewelleryDefaultMakingChargeMode.name)
        n.putDec("JewelleryMinimumMakingCharge", s.jewelleryMinimumMakingCharge)
        // JewelleryRateStalenessHours reads as 24 when absent.
        n.put("JewelleryRateStalenessHours", s.jewelleryRateStalenessHours)
        n.putDec("JewelleryBuyBackDeductionPercent", s.jewelleryBuyBackDeductionPercent)
        // The buy-back threshold and deduction read null as zero.
        n.putDec("JewelleryBuyBackIdRequiredAbove", s.jewelleryBuyBackIdRequiredAbove)
        n.putDec("JewelleryMinimumMakingChargePerGram", s.jewelleryMinimumMakingChargePerGram)
        // JewelleryQuotePolicy reads as "Freeze" when absent or blank.
        n.put("JewelleryQuotePolicy", s.jewelleryQuotePolicy)
        return mapper.writeValueAsString(n)
    }

    // ---- reads ----

    fun decodeStore(json: String): Store {
        // Parses once; only StoreId is required.
        val r = mapper.readTree(json)
        // Address fields are positional in constructor order; a missing or non-object Address
        // gives Address().
        val addr = r.field("Address")?.takeIf { it.isObject }?.let { a ->
            Address(a.str("Street"), a.str("Street2"), a.str("Line3"), a.str("City"), a.str("Postcode"), a.str("State"), a.str("Country"))
        } ?: Address()
        // TaxRegistration fields are positional too; a missing block gives TaxRegistration().
        val tax = r.field("TaxRegistration")?.takeIf { it.isObject }?.let { o ->
            TaxRegistration(
                o.str("CompanyRegistrationName"), o.str("ThaiVatRegistrationNo"), o.str("ThaiVatBranchNo"),
                o.bool("IsThaiVatRegistered"), o.str("Tin"), o.str("SstRegistrationNo"),
                o.str("RegistrationNo"), o.str("RegistrationType"),
            )
        } ?: TaxRegistration()
        // Storefront keys missing inside a present object read as false or null rather than
        // StorefrontConfig defaults.
        return Store(
            storeId = r.uuid("StoreId") ?: error("Store.StoreId missing"),
            name = r.str("Name") ?: "",
            code = r.str("Code") ?: "",
            telephone = r.str("Telephone"),
            email = r.str("Email"),
            businessRegistration = r.str("BusinessRegistration"),
            timeZoneId = r.str("TimeZoneId"),
            address = addr,
            taxRegistration = tax,
            myInvoisQrSecret = r.str("MyInvoisQrSecret"),
            fnbMode = r.str("FnbMode")?.let { m -> FnbServiceMode.entries.firstOrNull { it.name.equals(m, ignoreCase = true) } },
            bakery = r.field("Bakery")?.takeIf { it.isObject }?.let { b ->
                val d = StoreBakerySettings()
                // Each missing bakery key falls back to the matching field of a default instance,
                // so {"HoldHours":2} keeps every other bakery default.
                StoreBakerySettings(
                    dailyCapacityUnits = b.dec("DailyCapacityUnits") ?: d.dailyCapacityUnits,
                    holdHours = b.intOrNull("HoldHours") ?: d.holdHours,
                    minLeadDays = b.intOrNull("MinLeadDays") ?: d.minLeadDays,
                    depositPercent = b.dec("DepositPercent") ?: d.depositPercent,
                    defaultCapacityUnits = b.dec("DefaultCapacityUnits") ?: d.defaultCapacityUnits,
                )
            } ?: StoreBakerySettings(),
            portionPresets = r.portionPresets("PortionPresets"),
            storefront = r.field("Storefront")?.takeIf { it.isObject }?.let { s ->
                StorefrontConfig(
                    enabled = s.bool("Enabled"),
                    slug = s.str("Slug"),
                    deliveryEnabled = s.bool("DeliveryEnabled"),
                    deliveryFlatFee = s.dec("DeliveryFlatFee"),
                )
            } ?: StorefrontConfig(),
            tyreAgedStockThresholdMonths = r.intOrNull("TyreAgedStockThresholdMonths") ?: 60,
            buffetLunchCutoffTime = r.str("BuffetLunchCutoffTime")?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: LocalTime.of(16, 0),
            buffetTimerWarningMinutes = r.intOrNull("BuffetTimerWarningMinutes") ?: 10,
            buffetOvertimeAlertSound = r.boolOrNull("BuffetOvertimeAlertSound") ?: true,
            skipSeatingForm = r.boolOrNull("SkipSeatingForm") ?: false,
            takeawayEnabled = r.boolOrNull("TakeawayEnabled") ?: true,
            upsellSettings = r.upsellSettings("UpsellSettings"),
            jewelleryDefaultMakingChargeMode = r.makingChargeMode("JewelleryDefaultMakingChargeMode"),
            jewelleryMinimumMakingCharge = r.dec("JewelleryMinimumMakingCharge") ?: BigDecimal.ZERO,
            jewelleryRateStalenessHours = r.intOrNull("JewelleryRateStalenessHours") ?: 24,
            jewelleryBuyBackDeductionPercent = r.dec("JewelleryBuyBackDeductionPercent") ?: BigDecimal.ZERO,
            jewelleryBuyBackIdRequiredAbove = r.dec("JewelleryBuyBackIdRequiredAbove") ?: BigDecimal.ZERO,
            // Optional and no fixed default: absent stays null.
            jewelleryMinimumMakingChargePerGram = r.dec("JewelleryMinimumMakingChargePerGram"),
            // Absent/blank → Freeze.
            jewelleryQuotePolicy = r.str("JewelleryQuotePolicy")?.trim()?.takeIf { it.isNotEmpty() } ?: "Freeze",
        )
    }

    /** Reads a [MakingChargeMode] from a numeric wire code or enum name; PerGram on absence/unknown. */
    private fun JsonNode.makingChargeMode(name: String): MakingChargeMode {
        // An absent or null key gives PerGram.
        val f = field(name) ?: return MakingChargeMode.PerGram
        // A number is matched against cs; an unknown code gives PerGram.
        if (f.isNumber) return MakingChargeMode.entries.firstOrNull { it.cs == f.asInt() } ?: MakingChargeMode.PerGram
        // Text is matched by name ignoring case; unknown text gives PerGram.
        return MakingChargeMode.entries.firstOrNull { it.name.equals(f.asText(), ignoreCase = true) } ?: MakingChargeMode.PerGram
    }

    /** Reads the upsell settings object; defaults when absent or not an object. */
    private fun JsonNode.upsellSettings(name: String): UpsellSettings =
        field(name)?.takeIf { it.isObject }?.let { u ->
            UpsellSettings(
                enabled = u.bool("Enabled"),
                evaluationMode = enumOrFirst(u.str("EvaluationMode"), UpsellEvaluationMode.entries, UpsellEvaluationMode.AutoDebounce),
                debounceMilliseconds = u.intOrNull("DebounceMilliseconds") ?: 1000,
                toastDismissSeconds = u.intOrNull("ToastDismissSeconds") ?: 5,
                maxSuggestionsPerTransaction = u.intOrNull("MaxSuggestionsPerTransaction") ?: 5,
                proximityThresholdPercent = u.intOrNull("ProximityThresholdPercent") ?: 20,
            )
        } ?: UpsellSettings()

    /**
     * Decodes a QueueTicket; only its id is required.
     */
    fun decodeQueueTicket(json: String): QueueTicket {
        val r = mapper.readTree(json)
        // Status tolerates unknown names and falls back to Waiting. Date and IssuedAt fall back to
        // the epoch constants.
        return QueueTicket(
            queueTicketId = r.uuid("QueueTicketId") ?: error("QueueTicket.QueueTicketId missing"),
            no = r.str("No") ?: "",
            customerName = r.str("CustomerName"),
            status = r.str("Status")?.let { runCatching { QueueTicketStatus.valueOf(it) }.getOrNull() } ?: QueueTicketStatus.Waiting,
            ticketId = r.uuid("TicketId"),
            storeId = r.uuid("StoreId") ?: EMPTY_UUID,
            date = r.date("Date") ?: JSON_EPOCH_DATE,
            issuedAt = r.odt("IssuedAt") ?: JSON_EPOCH_TIME,
            calledAt = r.odt("CalledAt"),
            servedAt = r.odt("ServedAt"),
            counterNo = r.intOrNull("CounterNo"),
            queuePrefix = r.str("QueuePrefix"),
        )
    }

    // ---- writes ----

    fun encodeQueueTicket(q: QueueTicket): String {
        // Queue tickets write number, status and the issued, called and served times.
        val o = mapper.createObjectNode()
        o.put("QueueTicketId", q.queueTicketId.toString())
        o.put("No", q.no)
        o.putStr("CustomerName", q.customerName)
        o.put("Status", q.status.name)
        o.putGuid("TicketId", q.ticketId)
        o.putGuid("StoreId", q.storeId)
        // Date is non-null and written with toString, the same form putDate uses.
        o.put("Date", q.date.toString())
        o.putOdt("IssuedAt", q.issuedAt)
        o.putOdt("CalledAt", q.calledAt)
        o.putOdt("ServedAt", q.servedAt)
        // CounterNo is explicit null when unassigned.
        if (q.counterNo == null) o.putNull("CounterNo") else o.put("CounterNo", q.counterNo)
        o.putStr("QueuePrefix", q.queuePrefix)
        // Queue tickets carry no sync keys.
        return mapper.writeValueAsString(o)
    }

    /**
     * Buffet packages have no sync keys; every value goes through put.
     */
    fun encodeBuffetPackage(p: BuffetPackage): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetPackageId", p.buffetPackageId.toString())
                put("Name", p.name)
                put("Code", p.code)
                put("Description", p.description)
                // TimeLimitMinutes reads as 90 when absent and OvertimeBlockMinutes as 15.
                put("TimeLimitMinutes", p.timeLimitMinutes)
                put("OvertimeBlockMinutes", p.overtimeBlockMinutes)
                // OvertimeChargeType reads as "PerHead" when absent.
                put("OvertimeChargeType", p.overtimeChargeType)
                // FlatOvertimeRate reads null as zero.
                put("FlatOvertimeRate", p.flatOvertimeRate)
                put("SortOrder", p.sortOrder)
                put("IsActive", p.isActive)
                // PricingMode reads as "Timed" when absent.
                put("PricingMode", p.pricingMode)
            },
        )

    /**
     * Guest categories have no sync keys.
     */
    fun encodeBuffetGuestCategory(c: BuffetGuestCategory): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetGuestCategoryId", c.buffetGuestCategoryId.toString())
                put("Name", c.name)
                put("Code", c.code)
                put("RuleDescription", c.ruleDescription)
                // IsChargeable and IsActive default to true on read.
                put("IsChargeable", c.isChargeable)
                put("SortOrder", c.sortOrder)
                put("IsActive", c.isActive)
            },
        )

    /**
     * Pricing rules link a package and a guest category with a day type, a time slot and prices.
     */
    fun encodeBuffetPricingRule(r: BuffetPricingRule): String {
        val o = mapper.createObjectNode()
        o.put("BuffetPricingRuleId", r.buffetPricingRuleId.toString())
        // Both links may be JSON null and read back as EMPTY_UUID.
        o.putGuid("BuffetPackageId", r.buffetPackageId)
        o.putGuid("BuffetGuestCategoryId", r.buffetGuestCategoryId)
        // DayType reads as "Weekday" and TimeSlot as "AllDay" when absent.
        o.put("DayType", r.dayType)
        o.put("TimeSlot", r.timeSlot)
        // Price and OvertimeRate read null as zero.
        o.put("Price", r.price)
        o.put("OvertimeRate", r.overtimeRate)
        return mapper.writeValueAsString(o)
    }

    /**
     * Holidays pair a store with a named date.
     */
    fun encodeBuffetHoliday(h: BuffetHoliday): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetHolidayId", h.buffetHolidayId.toString())
                putGuid("StoreId", h.storeId)
                put("Name", h.name)
                // Date is non-null and written with toString; it falls back to JSON_EPOCH_DATE on
                // read.
                put("Date", h.date.toString())
            },
        )

    // Decoders that turn JSON text into buffet package, guest category, pricing rule and holiday models.
    // ─── Buffet decoders ─────────────────────────────────────────────────────────

    @Throws(JsonProcessingException::class)
    public fun decodeBuffetPackage(json: String): BuffetPackage {
        // Parses once; only BuffetPackageId is required.
        val n = mapper.readTree(json)
        // Defaults match the notes on encodeBuffetPackage.
        return BuffetPackage(
            buffetPackageId = n.uuid("BuffetPackageId") ?: error("BuffetPackage.BuffetPackageId missing"),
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

    /**
     * Decodes a BuffetGuestCategory.
     */
    @Throws(JsonProcessingException::class)
    public fun decodeBuffetGuestCategory(json: String): BuffetGuestCategory {
        // Parses once; only its id is required.
        val n = mapper.readTree(json)
        // Name, Code and RuleDescription read as empty strings when absent.
        return BuffetGuestCategory(
            buffetGuestCategoryId = n.uuid("BuffetGuestCategoryId") ?: error("BuffetGuestCategory.BuffetGuestCategoryId missing"),
            name = n.str("Name") ?: "",
            code = n.str("Code") ?: "",
            ruleDescription = n.str("RuleDescription") ?: "",
            isChargeable = n.boolOrNull("IsChargeable") ?: true,
            sortOrder = n.intOrNull("SortOrder") ?: 0,
            isActive = n.boolOrNull("IsActive") ?: true,
        )
    }

    /**
     * Decodes a BuffetPricingRule.
     */
    @Throws(JsonProcessingException::class)
    public fun decodeBuffetPricingRule(json: String): BuffetPricingRule {
        // Parses once; only its id is required.
        val n = mapper.readTree(json)
        // Missing package and category links become EMPTY_UUID.
        return BuffetPricingRule(
            buffetPricingRuleId = n.uuid("BuffetPricingRuleId") ?: error("BuffetPricingRule.BuffetPricingRuleId missing"),
            buffetPackageId = n.uuid("BuffetPackageId") ?: EMPTY_UUID,
            buffetGuestCategoryId = n.uuid("BuffetGuestCategoryId") ?: EMPTY_UUID,
            dayType = n.str("DayType") ?: "Weekday",
            timeSlot = n.str("TimeSlot") ?: "AllDay",
            price = n.dec("Price") ?: BigDecimal.ZERO,
            overtimeRate = n.dec("OvertimeRate") ?: BigDecimal.ZERO,
        )
    }

    /**
     * Decodes a BuffetHoliday.
     */
    @Throws(JsonProcessingException::class)
    public fun decodeBuffetHoliday(json: String): BuffetHoliday {
        // Parses once; only its id is required.
        val n = mapper.readTree(json)
        // StoreId falls back to EMPTY_UUID and Date to JSON_EPOCH_DATE.
        return BuffetHoliday(
            buffetHolidayId = n.uuid("BuffetHolidayId") ?: error("BuffetHoliday.BuffetHolidayId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            name = n.str("Name") ?: "",
            date = n.date("Date") ?: JSON_EPOCH_DATE,
        )
    }
}

/**
 * The fallback date for decoders whose model needs a non-null date but whose key is missing.
 * Callers can compare against it to spot such rows.
 */
internal val JSON_EPOCH_DATE: LocalDate = LocalDate.of(1970, 1, 1)
/**
 * The fallback timestamp, midnight at the start of that day in UTC, used the same way for missing
 * timestamps.
 */
internal val JSON_EPOCH_TIME: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)

/** Day names indexed by `DayOfWeek.value % 7` (Sunday = 0). */
private val DOW_NAMES = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

/**
 * Formats times as two-digit hours, minutes and seconds; fractions of a second are dropped.
 */
internal val TIME_ONLY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/** Day-of-week name for JSON, e.g. `Monday`. */
private fun dayOfWeekToJson(week: DayOfWeek): String = DOW_NAMES[week.value % 7]

/**
 * Accepts a day as an integer or a name; anything else gives null, and the callers drop it.
 */
private fun parseDayOfWeek(n: JsonNode): DayOfWeek? = when {
    // JSON null gives null.
    n.isNull -> null
    // Numeric days use 0 = Sunday .. 6 = Saturday.
    n.isInt || n.isLong -> when (val v = n.asInt()) { 0 -> DayOfWeek.SUNDAY; in 1..6 -> DayOfWeek.of(v); else -> null }
    else -> { val s = n.asText().trim(); DayOfWeek.entries.firstOrNull { it.name.equals(s, true) } }
}

/**
 * Items without a ProductId are dropped; a missing Quantity becomes zero and ReceivedQuantity
 * stays nullable.
 */
internal fun JsonNode.tillStockTransferItems(name: String) =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        // The other arguments are positional in TillStockTransferItem constructor order.
        it.uuid("ProductId")?.let { p -> TillStockTransferItem(p, it.str("Code"), it.str("Name"),
            it.dec("Quantity") ?: BigDecimal.ZERO, it.dec("ReceivedQuantity")) }
    } ?: emptyList()


/**
 * The base of every reader in this file: it treats an absent key and a JSON null identically,
 * returning null for both.
 */
internal fun JsonNode.field(name: String): JsonNode? = get(name)?.takeIf { !it.isNull }

/** "[-][d.]HH:mm:ss[.fff]" -> Duration. */
fun decodeTimeSpan(value: String?): Duration? {
    // Null and whitespace-only input give null.
    var s = value?.trim().orEmpty()
    if (s.isEmpty()) return null
    // The sign is noted before being stripped so it can be reapplied to the whole duration.
    val negative = s.startsWith('-')
    // Only one leading minus is removed.
    s = s.removePrefix("-")
    val parts = s.split(':')
    // Exactly three colon-separated parts are required, so "12:30" or "1:2:3:4" gives null.
    if (parts.size != 3) return null
    var days = 0L
    var hhPart = parts[0]
    // A dot in the first part separates days from hours, as in "1.02:03:04".
    val dot = hhPart.indexOf('.')
    if (dot >= 0) {
        // Non-numeric days give null.
        days = hhPart.substring(0, dot).toLongOrNull() ?: return null
        hhPart = hhPart.substring(dot + 1)
    }
    // Hours, minutes and seconds each give null when not numeric.
    val h = hhPart.toLongOrNull() ?: return null
    val m = parts[1].toLongOrNull() ?: return null
    // Seconds may carry a fraction, such as "04.5".
    val sec = parts[2].toBigDecimalOrNull() ?: return null
    // Example: "-1.02:03:04.5" gives 1 day, 2 hours, 3 minutes and 4500 ms, then negated. Seconds
    // go through a Double before the millisecond truncation.
    val d = Duration.ofDays(days).plusHours(h).plusMinutes(m).plusMillis((sec.toDouble() * 1000.0).toLong())
    // The sign applies to the whole duration, not just the day part.
    return if (negative) d.negated() else d
}

/** Duration -> "[-][d.]HH:mm:ss". */
fun encodeTimeSpan(d: Duration): String {
    // The sign is taken first and the body is built from the absolute value.
    val neg = d.isNegative
    val a = d.abs()
    // Days are written only when at least one.
    val days = a.toDays()
    // The Part accessors give hours within the day, minutes within the hour and seconds within the
    // minute.
    val h = a.toHoursPart()
    val m = a.toMinutesPart()
    val s = a.toSecondsPart()
    // Example: 90 minutes gives "01:30:00"; 26 hours gives "1.02:00:00". Milliseconds are dropped.
    val body = if (days > 0) "%d.%02d:%02d:%02d".format(days, h, m, s) else "%02d:%02d:%02d".format(h, m, s)
    // -26 hours gives "-1.02:00:00", which decodeTimeSpan reads back to the same duration.
    return if (neg) "-$body" else body
}

// ----- tolerant node readers and writers -----

internal fun JsonNode.str(name: String): String? = field(name)?.asText()
/**
 * decimalValue keeps the exact scale of the wire value, for example 1.50 stays 1.50, because the
 * mapper reads floats as BigDecimal.
 */
internal fun JsonNode.dec(name: String): BigDecimal? = field(name)?.decimalValue()
/**
 * asBoolean gives true for a JSON true, a textual "true" or a nonzero number; absent or null gives
 * the default.
 */
internal fun JsonNode.bool(name: String, default: Boolean = false): Boolean = field(name)?.asBoolean() ?: default
/**
 * Returns null instead of a default, so callers can keep a three-state flag.
 */
internal fun JsonNode.boolOrNull(name: String): Boolean? = field(name)?.asBoolean()
/**
 * UUID.fromString throws IllegalArgumentException for malformed text.
 */
internal fun JsonNode.uuid(name: String): UUID? = str(name)?.let(UUID::fromString)
/**
 * LocalDate.parse expects the ISO yyyy-MM-dd form and throws otherwise.
 */
internal fun JsonNode.date(name: String): LocalDate? = str(name)?.let(LocalDate::parse)
/**
 * OffsetDateTime.parse needs an offset in the text; a local timestamp without one throws.
 */
internal fun JsonNode.odt(name: String): OffsetDateTime? = str(name)?.let(OffsetDateTime::parse)
/**
 * Only number nodes count, so a textual "5" gives null. asInt truncates a decimal, so 2.9 gives 2.
 */
internal fun JsonNode.intOrNull(name: String): Int? = field(name)?.takeIf { it.isNumber }?.asInt()

/** Parse a JSON guid array -> list; null elements are skipped. */
internal fun JsonNode.guidList(name: String): List<UUID> =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        // JSON null elements are skipped; a malformed element throws from UUID.fromString.
        if (it.isNull) null else UUID.fromString(it.asText())
    } ?: emptyList()

/** Parse a JSON string array -> list; null elements are skipped. */
internal fun JsonNode.strList(name: String): List<String> =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        // asText turns numbers into their text, so [1,"a"] gives ["1","a"].
        if (it.isNull) null else it.asText()
    } ?: emptyList()

/** JSON object -> map of field name to Int; non-numeric values read as 0. */
internal fun JsonNode.intMap(name: String): Map<String, Int> {
    // An absent or null value gives an empty map.
    val obj = field(name) ?: return emptyMap()
    // A non-object value also gives an empty map.
    if (!obj.isObject) return emptyMap()
    // A linked map keeps the wire key order.
    val out = linkedMapOf<String, Int>()
    val it = obj.fieldNames()
    // Each value that is not a number becomes 0, so {"A":"3"} gives A to 0.
    while (it.hasNext()) { val k = it.next(); out[k] = obj[k]?.takeIf { n -> n.isNumber }?.asInt() ?: 0 }
    return out
}
/**
 * Reads an array of integers.
 */
internal fun JsonNode.intList(name: String): List<Int> {
    val a = field(name)?.takeIf { it.isArray } ?: return emptyList()
    // require throws IllegalArgumentException for any element that is not integral, naming the
    // field.
    return a.map { require(it.isIntegralNumber) { "$name must contain only integers" }; it.asInt() }
}
private inline fun <reified E : Enum<E>> JsonNode.enumList(name: String): List<E> {
    val vals = E::class.java.enumConstants
    return field(name)?.takeIf { it.isArray }?.mapNotNull { n ->
        if (n.isNull || !n.isNumber) null else vals.getOrNull(n.asInt())
    } ?: emptyList()
}
/**
 * Writes enum names only; the promotion decoder also accepts ordinals for these arrays.
 */
internal fun ObjectNode.putEnumArray(name: String, values: List<Enum<*>>) =
    putArray(name).also { a -> values.forEach { a.add(it.name) } }  // enum member name

/**
 * Each period holds its weekdays and optional start and end times.
 */
internal fun JsonNode.periods(name: String): List<ValidityPeriod> =
    field(name)?.takeIf { it.isArray }?.map { p ->
        val days = p["Days"]?.takeIf { it.isArray }?.mapNotNull { d -> parseDayOfWeek(d) } ?: emptyList()
        // Unparsable day entries are dropped, and a time string that is present but malformed
        // makes LocalTime.parse throw.
        ValidityPeriod(days,
            p["TimeStarts"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            p["TimeEnds"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse))
    } ?: emptyList()

/**
 * Null becomes explicit JSON null, so the key is always present.
 */
internal fun ObjectNode.putStr(name: String, v: String?) = if (v == null) putNull(name) else put(name, v)
/**
 * Decimals keep their exact scale.
 */
internal fun ObjectNode.putDec(name: String, v: BigDecimal?) = if (v == null) putNull(name) else put(name, v)
/**
 * GUIDs are written as their standard text.
 */
internal fun ObjectNode.putGuid(name: String, v: UUID?) = if (v == null) putNull(name) else put(name, v.toString())
/**
 * Dates use LocalDate.toString, the ISO form the date reader parses.
 */
internal fun ObjectNode.putDate(name: String, v: LocalDate?) = if (v == null) putNull(name) else put(name, v.toString())
/**
 * Timestamps use OffsetDateTime.toString, which keeps the offset the odt reader needs.
 */
internal fun ObjectNode.putOdt(name: String, v: OffsetDateTime?) = if (v == null) putNull(name) else put(name, v.toString())
/**
 * Nullable ints become explicit null.
 */
internal fun ObjectNode.putInt(name: String, v: Int?) = if (v == null) putNull(name) else put(name, v)
/**
 * Writes each GUID as text in list order.
 */
internal fun ObjectNode.putGuidArray(name: String, v: List<UUID>) = putArray(name).also { a -> v.forEach { a.add(it.toString()) } }
/**
 * Writes each string in list order.
 */
internal fun ObjectNode.putStrArray(name: String, v: List<String>) = putArray(name).also { a -> v.forEach { a.add(it) } }
/**
 * Writes each period as an object with Days, TimeStarts and TimeEnds.
 */
internal fun ObjectNode.putPeriods(name: String, v: List<ValidityPeriod>) = putArray(name).also { arr ->
    v.forEach { p ->
        val o = arr.addObject()
        // Days are written as names via dayOfWeekToJson; the reader also accepts numbers 0 to 6.
        val days = o.putArray("Days"); p.days.forEach { days.add(dayOfWeekToJson(it)) }
        // Times use LocalTime.toString, so 09:00 is written as "09:00".
        if (p.timeStarts == null) o.putNull("TimeStarts") else o.put("TimeStarts", p.timeStarts.toString())
        // A null end time is explicit null.
        if (p.timeEnds == null) o.putNull("TimeEnds") else o.put("TimeEnds", p.timeEnds.toString())
    }
}

/**
 * Each limit reads Name, Days, optional times and an optional MaxCount.
 */
internal fun JsonNode.dailyLimits(name: String): List<CouponDailyLimit> =
    field(name)?.takeIf { it.isArray }?.map { l ->
        CouponDailyLimit(
            l["Name"]?.takeIf { !it.isNull }?.asText() ?: "",
            l["Days"]?.takeIf { it.isArray }?.mapNotNull { d -> parseDayOfWeek(d) } ?: emptyList(),
            l["TimeStarts"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            l["TimeEnds"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            l["MaxCount"]?.takeIf { it.isNumber }?.asInt())
    } ?: emptyList()
/**
 * Writes each coupon daily limit.
 */
internal fun ObjectNode.putDailyLimits(name: String, v: List<CouponDailyLimit>) = putArray(name).also { arr ->
    v.forEach { l ->
        val o = arr.addObject()
        // Name is written as-is; the reader uses an empty string when it is missing.
        o.put("Name", l.name)
        // Days are written as names.
        val days = o.putArray("Days"); l.days.forEach { days.add(dayOfWeekToJson(it)) }
        if (l.timeStarts == null) o.putNull("TimeStarts") else o.put("TimeStarts", l.timeStarts.toString())
        if (l.timeEnds == null) o.putNull("TimeEnds") else o.put("TimeEnds", l.timeEnds.toString())
        // MaxCount is explicit null when unlimited.
        if (l.maxCount == null) o.putNull("MaxCount") else o.put("MaxCount", l.maxCount)
    }
}

/**
 * Case-insensitive name match; null or unknown input returns the supplied fallback. For example
 * "bestonly" gives BestOnly.
 */
internal fun <T : Enum<T>> enumOrFirst(s: String?, e: List<T>, first: T): T =
    e.firstOrNull { it.name.equals(s, true) } ?: first

/**
 * Each gift rule reads its gift product, quantity, condition and limits.
 */
internal fun JsonNode.giftRules(name: String): List<PromotionGiftRule> =
    field(name)?.takeIf { it.isArray }?.map { g ->
        PromotionGiftRule(
            g.uuid("GiftProductId") ?: EMPTY_UUID, g.str("GiftProductName"),
            g.dec("GiftQuantity") ?: BigDecimal.ONE,
            enumOrFirst(g.str("ConditionType"), GiftConditionType.entries, GiftConditionType.MinReceiptAmount),
            g.uuid("TriggerProductId"), g.str("TriggerCategory"),
            g.dec("MinTriggerQuantity"), g.dec("MinReceiptAmount"), g.intOrNull("MaxGiftPerTicket"),
            g.bool("RequiresServiceCounterCollection"))
    } ?: emptyList()
/**
 * Writes each gift rule.
 */
internal fun ObjectNode.putGiftRules(name: String, v: List<PromotionGiftRule>) = putArray(name).also { arr ->
    v.forEach { g ->
        val o = arr.addObject()
        // GiftProductId is written with toString; the reader uses EMPTY_UUID when it is missing.
        o.put("GiftProductId", g.giftProductId.toString())
        o.putStr("GiftProductName", g.giftProductName)
        // GiftQuantity is written as a decimal; the reader uses one when it is missing.
        o.put("GiftQuantity", g.giftQuantity)
        // The condition type is read back through enumOrFirst with MinReceiptAmount as fallback.
        o.put("ConditionType", g.conditionType.name) // enum member name
        o.putGuid("TriggerProductId", g.triggerProductId)
        o.putStr("TriggerCategory", g.triggerCategory)
        o.putDec("MinTriggerQuantity", g.minTriggerQuantity)
        o.putDec("MinReceiptAmount", g.minReceiptAmount)
        // MaxGiftPerTicket is explicit null when unlimited.
        if (g.maxGiftPerTicket == null) o.putNull("MaxGiftPerTicket") else o.put("MaxGiftPerTicket", g.maxGiftPerTicket)
        // RequiresServiceCounterCollection defaults to false on read.
        o.put("RequiresServiceCounterCollection", g.requiresServiceCounterCollection)
    }
}

/**
 * Each step reads MinSpend, which falls back to zero, plus optional percentage and value.
 */
private fun JsonNode.tieredSteps(name: String): List<TieredDiscountStep> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        TieredDiscountStep(s.dec("MinSpend") ?: BigDecimal.ZERO,
            s.dec("DiscountPercentage"), s.dec("DiscountValue"))
    } ?: emptyList()
/**
 * Writes each tiered step.
 */
private fun ObjectNode.putTieredSteps(name: String, v: List<TieredDiscountStep>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        // MinSpend uses plain put; the two discounts may be JSON null.
        o.put("MinSpend", s.minSpend); o.putDec("DiscountPercentage", s.discountPercentage); o.putDec("DiscountValue", s.discountValue) }
}

/**
 * Each break reads MinQuantity, which falls back to 0, and optional max, unit price and discounts.
 */
private fun JsonNode.quantityBreaks(name: String): List<QuantityBreakStep> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        QuantityBreakStep(
            s.intOrNull("MinQuantity") ?: 0,
            s.intOrNull("MaxQuantity"),
            s.dec("UnitPrice"),
            s.dec("DiscountPercentage"),
            s.dec("DiscountValue"))
    } ?: emptyList()
/**
 * Writes each quantity break.
 */
private fun ObjectNode.putQuantityBreaks(name: String, v: List<QuantityBreakStep>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        // MinQuantity is always written.
        o.put("MinQuantity", s.minQuantity)
        // A null MaxQuantity is explicit null and means the break has no upper bound as far as
        // this code is concerned.
        if (s.maxQuantity == null) o.putNull("MaxQuantity") else o.put("MaxQuantity", s.maxQuantity)
        // The three price fields may be JSON null.
        o.putDec("UnitPrice", s.unitPrice)
        o.putDec("DiscountPercentage", s.discountPercentage)
        // DiscountValue closes each break object.
        o.putDec("DiscountValue", s.discountValue) }
}

/**
 * Each slot reads Name, optional ProductId or Category, a Quantity defaulting to one, and
 * IsRequired defaulting to true.
 */
private fun JsonNode.productSetSlots(name: String): List<ProductSetSlot> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        ProductSetSlot(
            s.str("Name") ?: "",
            s.uuid("ProductId"), s.str("Category"),
            s.dec("Quantity") ?: BigDecimal.ONE,
            s.bool("IsRequired", true))
    } ?: emptyList()
/**
 * Writes each product-set slot.
 */
private fun ObjectNode.putProductSetSlots(name: String, v: List<ProductSetSlot>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        // ProductId and Category may be JSON null.
        o.put("Name", s.name); o.putGuid("ProductId", s.productId); o.putStr("Category", s.category)
        // Quantity and IsRequired are always written.
        o.put("Quantity", s.quantity); o.put("IsRequired", s.isRequired) }
}

/**
 * Each tier reads MinSpend, which falls back to zero, the gift product and a GiftQuantity
 * defaulting to one.
 */
private fun JsonNode.spendGiftTiers(name: String): List<SpendAndGetGiftTier> =
    field(name)?.takeIf { it.isArray }?.map { t ->
        SpendAndGetGiftTier(t.dec("MinSpend") ?: BigDecimal.ZERO,
            t.uuid("GiftProductId") ?: EMPTY_UUID, t.str("GiftProductName"), t.dec("GiftQuantity") ?: BigDecimal.ONE)
    } ?: emptyList()
/**
 * Writes each spend-and-get tier.
 */
private fun ObjectNode.putSpendGiftTiers(name: String, v: List<SpendAndGetGiftTier>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        // GiftProductId is written with toString.
        o.put("MinSpend", s.minSpend); o.put("GiftProductId", s.giftProductId.toString())
        // GiftProductName may be JSON null.
        o.putStr("GiftProductName", s.giftProductName); o.put("GiftQuantity", s.giftQuantity) }
}

/**
 * Options without a usable ProductId are dropped.
 */
private fun JsonNode.rewardOptions(name: String): List<RewardOption> =
    field(name)?.takeIf { it.isArray }?.mapNotNull { r ->
        val productId = r.uuid("ProductId")?.takeIf { id -> id != EMPTY_UUID } ?: return@mapNotNull null
        // Id is optional; RewardType falls back to FixedValue and UpsellPriority to 0.
        RewardOption(r.uuid("Id"),
            productId,
            enumOrFirst(r.str("RewardType"), RewardType.entries, RewardType.FixedValue),
            r.dec("Percentage"), r.dec("Value"), r.dec("RankingPrice"),
            r.str("UpsellScript"), r.str("UpsellDisplayReason"), r.intOrNull("UpsellPriority") ?: 0)
    } ?: emptyList()
/**
 * Writes each reward option.
 */
private fun ObjectNode.putRewardOptions(name: String, v: List<RewardOption>) = putArray(name).also { arr ->
    v.forEach { r -> val o = arr.addObject()
        // Id may be JSON null; ProductId is always written.
        o.putGuid("Id", r.id); o.put("ProductId", r.productId.toString())
        // RewardType is read back case-insensitively.
        o.put("RewardType", r.rewardType.name) // enum member name
        // Percentage and Value may be JSON null.
        o.putDec("Percentage", r.percentage); o.putDec("Value", r.value)
        o.putDec("RankingPrice", r.rankingPrice); o.putStr("UpsellScript", r.upsellScript)
        // UpsellPriority is always written.
        o.putStr("UpsellDisplayReason", r.upsellDisplayReason); o.put("UpsellPriority", r.upsellPriority) }
}

/**
 * Reads every rule field positionally, whatever the rule type. Defaults include TriggerQuantity
 * and RewardQuantity one, RewardType Free, NthItemInterval 3 and MixAndMatchRequiredCount 3.
 */
internal fun JsonNode.promotionRules(name: String): List<PromotionRule> =
    field(name)?.takeIf { it.isArray }?.map { r ->
        PromotionRule(
            enumOrFirst(r.str("RuleType"), PromotionRuleType.entries, PromotionRuleType.BuyXGetY),
            r.str("Name"), r.bool("IsActive", true),
            r.guidList("TriggerProductIds"), r.strList("TriggerCategories"),
            r.uuid("TriggerProductId"), r.str("TriggerCategory"), r.dec("TriggerQuantity") ?: BigDecimal.ONE,
            r.uuid("RewardProductId"), r.str("RewardCategory"), r.dec("RewardQuantity") ?: BigDecimal.ONE,
            enumOrFirst(r.str("RewardType"), RewardType.entries, RewardType.Free),
            r.dec("RewardPercentage"), r.dec("RewardFixedValue"), r.rewardOptions("RewardOptions"),
            r.guidList("NthItemProductIds"), r.strList("NthItemCategories"),
            r.intOrNull("NthItemInterval") ?: 3, r.dec("NthItemDiscountPercentage") ?: BigDecimal.ZERO,
            r.dec("NthItemDiscountValue"), r.tieredSteps("TieredSteps"),
            r.strList("MixAndMatchCategories"), r.guidList("MixAndMatchProductIds"),
            r.intOrNull("MixAndMatchRequiredCount") ?: 3, r.dec("MixAndMatchBundlePrice") ?: BigDecimal.ZERO,
            r.quantityBreaks("QuantityBreakSteps"), r.uuid("QuantityBreakProductId"), r.str("QuantityBreakCategory"),
            r.productSetSlots("ProductSetSlots"), r.dec("ProductSetPrice") ?: BigDecimal.ZERO,
            r.spendGiftTiers("SpendAndGetGiftTiers"))
    } ?: emptyList()
/**
 * Writes each rule with every field, in the same grouping the reader uses.
 */
internal fun ObjectNode.putPromotionRules(name: String, v: List<PromotionRule>) = putArray(name).also { arr ->
    v.forEach { rule ->
        val o = arr.addObject()
        // RuleType is read back with BuyXGetY as fallback.
        o.put("RuleType", rule.ruleType.name) // enum member name
        // IsActive defaults to true on read.
        o.putStr("Name", rule.name); o.put("IsActive", rule.isActive)
        // Trigger lists are GUID and string arrays.
        o.putGuidArray("TriggerProductIds", rule.triggerProductIds); o.putStrArray("TriggerCategories", rule.triggerCategories)
        o.putGuid("TriggerProductId", rule.triggerProductId); o.putStr("TriggerCategory", rule.triggerCategory)
        // TriggerQuantity is a non-null decimal written with plain put.
        o.put("TriggerQuantity", rule.triggerQuantity)
        o.putGuid("RewardProductId", rule.rewardProductId); o.putStr("RewardCategory", rule.rewardCategory)
        // RewardType is written by name.
        o.put("RewardQuantity", rule.rewardQuantity); o.put("RewardType", rule.rewardType.name)
        o.putDec("RewardPercentage", rule.rewardPercentage); o.putDec("RewardFixedValue", rule.rewardFixedValue)
        // Reward options are nested per rule.
        o.putRewardOptions("RewardOptions", rule.rewardOptions)
        o.putGuidArray("NthItemProductIds", rule.nthItemProductIds); o.putStrArray("NthItemCategories", rule.nthItemCategories)
        // NthItemInterval and its percentage are always written; the value next to them may be
        // null.
        o.put("NthItemInterval", rule.nthItemInterval); o.put("NthItemDiscountPercentage", rule.nthItemDiscountPercentage)
        o.putDec("NthItemDiscountValue", rule.nthItemDiscountValue)
        // Tiered steps are nested per rule.
        o.putTieredSteps("TieredSteps", rule.tieredSteps)
        o.putStrArray("MixAndMatchCategories", rule.mixAndMatchCategories); o.putGuidArray("MixAndMatchProductIds", rule.mixAndMatchProductIds)
        // The mix-and-match count and bundle price are always written.
        o.put("MixAndMatchRequiredCount", rule.mixAndMatchRequiredCount); o.put("MixAndMatchBundlePrice", rule.mixAndMatchBundlePrice)
        // Quantity breaks are nested per rule.
        o.putQuantityBreaks("QuantityBreakSteps", rule.quantityBreakSteps)
        o.putGuid("QuantityBreakProductId", rule.quantityBreakProductId); o.putStr("QuantityBreakCategory", rule.quantityBreakCategory)
        // ProductSetPrice reads null as zero.
        o.putProductSetSlots("ProductSetSlots", rule.productSetSlots); o.put("ProductSetPrice", rule.productSetPrice)
        // Spend-and-get tiers close each rule object.
        o.putSpendGiftTiers("SpendAndGetGiftTiers", rule.spendAndGetGiftTiers)
    }
}

/**
 * Writes each product variance with its options and channel prices.
 */
internal fun ObjectNode.putProductVariances(name: String, v: List<ProductVariance>) = putArray(name).also { arr ->
    v.forEach { pv ->
        val o = arr.addObject()
        // ProductVarianceId is written with toString; IsDiscontinued is always written.
        o.put("ProductVarianceId", pv.productVarianceId.toString()); o.put("IsDiscontinued", pv.isDiscontinued)
        // ProductId is written with toString.
        o.put("ProductId", pv.productId.toString())
        // Options pair a variance id with an option label.
        val os = o.putArray("Options")
        // Each option writes VarianceId and Option; the reader uses EMPTY_UUID and an empty string
        // when they are missing.
        pv.options.forEach { opt -> os.addObject().apply { put("VarianceId", opt.varianceId.toString()); put("Option", opt.option) } }
        // Code and Note may be JSON null.
        o.putStr("Code", pv.code); o.putStr("Note", pv.note)
        // Nullable decimals are written as explicit JSON null, not omitted.
        o.putDec("Buying", pv.buying)
        // Selling may be JSON null and stays null on read.
        o.putDec("Selling", pv.selling)
        // Channel prices are nested per variance.
        o.putSalesChannelPrices("ChannelPrices", pv.channelPrices)
    }
}
/**
 * Reads each variance positionally in constructor order.
 */
internal fun JsonNode.productVariances(name: String): List<ProductVariance> =
    field(name)?.takeIf { it.isArray }?.map { pv ->
        ProductVariance(
            pv.uuid("ProductVarianceId") ?: EMPTY_UUID, pv.bool("IsDiscontinued"),
            pv.uuid("ProductId") ?: EMPTY_UUID,
            pv.field("Options")?.takeIf { it.isArray }?.map { o ->
                VarianceOption(o.uuid("VarianceId") ?: EMPTY_UUID, o.str("Option") ?: "")
            } ?: emptyList(),
            pv.str("Code"), pv.str("Note"), pv.dec("Buying"), pv.dec("Selling"),
            pv.salesChannelPrices("ChannelPrices"))
    } ?: emptyList()

// ---------- Alternate barcodes ----------

internal fun ObjectNode.putAlternateBarcodes(name: String, v: List<ProductAlternateBarcode>) =
    putArray(name).also { arr ->
        v.forEach { b ->
            val o = arr.addObject()
            // The barcode row id is written with toString.
            o.put("ProductAlternateBarcodeId", b.productAlternateBarcodeId.toString())
            // Barcode and Source use plain put; the reader falls back to "ConsignmentVendor" for a
            // missing Source.
            o.put("Barcode", b.barcode); o.put("Source", b.source)
            // RetailerConnectionId may be JSON null.
            o.putGuid("RetailerConnectionId", b.retailerConnectionId)
            // VendorProductId may be JSON null.
            o.putGuid("VendorProductId", b.vendorProductId)
            // VendorName may be JSON null.
            o.putStr("VendorName", b.vendorName)
            // RegisteredAt is written as OffsetDateTime text or null and read back with odt.
            o.putStr("RegisteredAt", b.registeredAt?.toString())
        }
    }

/** Tolerant reader: rows with a blank barcode are skipped. */
internal fun JsonNode.alternateBarcodes(name: String): List<ProductAlternateBarcode> =
    field(name)?.takeIf { it.isArray }?.mapNotNull { b ->
        val barcode = b.str("Barcode")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // Positional in constructor order; a missing row id becomes EMPTY_UUID.
        ProductAlternateBarcode(
            b.uuid("ProductAlternateBarcodeId") ?: EMPTY_UUID,
            barcode,
            b.str("Source") ?: "ConsignmentVendor",
            b.uuid("RetailerConnectionId"), b.uuid("VendorProductId"),
            b.str("VendorName"), b.odt("RegisteredAt"))
    } ?: emptyList()

// ---------- Product variations: AddOn per-item options ----------

internal fun ObjectNode.putAddOnItemOptions(name: String, v: List<AddOnItemOption>) = putArray(name).also { arr ->
    v.forEach { a ->
        val o = arr.addObject()
        // AddOnId is written with toString.
        o.put("AddOnId", a.addOnId.toString())
        // Nullable values are written as explicit null, never omitted.
        o.putDec("MinAllowed", a.minAllowed); o.putDec("MaxAllowed", a.maxAllowed)
        // The reader uses one for a missing PriceFactor and zero for a missing PriceAdjustment.
        o.putDec("PriceFactor", a.priceFactor); o.putDec("PriceAdjustment", a.priceAdjustment)
        // Description and Group may be JSON null.
        o.putStr("Description", a.description); o.putStr("Group", a.group)
        // "Included" omitted when false.
        if (a.included) o.put("Included", true)
        // Channel prices are nested per option.
        o.putSalesChannelPrices("ChannelPrices", a.channelPrices)
    }
}

/**
 * Writes each channel price row.
 */
internal fun ObjectNode.putSalesChannelPrices(name: String, v: List<SalesChannelPrice>) =
    putArray(name).also { arr ->
        v.forEach { p ->
            val o = arr.addObject()
            // SalesChannelId is written with toString.
            o.put("SalesChannelId", p.salesChannelId.toString()); o.put("Name", p.name)
            // IsActive is always written; the reader defaults it to true when missing.
            o.put("Code", p.code); o.put("IsActive", p.isActive)
            // IsChannelDiscontinued defaults to false on read.
            o.put("IsChannelDiscontinued", p.isChannelDiscontinued)
            // Buying and Selling may be JSON null and stay null on read.
            o.putDec("Buying", p.buying); o.putDec("Selling", p.selling)
        }
    }

/**
 * Reads channel price rows positionally.
 */
internal fun JsonNode.salesChannelPrices(name: String): List<SalesChannelPrice> =
    field(name)?.takeIf { it.isArray }?.map { p ->
        SalesChannelPrice(
            p.uuid("SalesChannelId") ?: EMPTY_UUID, p.str("Name") ?: "", p.str("Code") ?: "",
            p.bool("IsActive", true), p.bool("IsChannelDiscontinued"),
            p.dec("Buying"), p.dec("Selling"))
    } ?: emptyList()

// ---------- Product variations: AddOn per-item options ----------

internal fun JsonNode.addOnItemOptions(name: String): List<AddOnItemOption> =
    field(name)?.takeIf { it.isArray }?.map { a ->
        AddOnItemOption(
            a.uuid("AddOnId") ?: EMPTY_UUID, a.dec("MinAllowed"), a.dec("MaxAllowed"),
            a.dec("PriceFactor") ?: BigDecimal.ONE, a.dec("PriceAdjustment") ?: BigDecimal.ZERO,
            a.str("Description"), a.salesChannelPrices("ChannelPrices"), a.str("Group"),
            a.bool("Included"))
    } ?: emptyList()

/**
 * Writes the line-level jewellery block or explicit null. Core weights and values are always
 * written, optional correction and rate fields are omitted when null.
 */
internal fun ObjectNode.putJewellery(name: String, j: JewelleryLineDetail?) {
    // A null detail writes JSON null and returns before any object is created.
    if (j == null) { putNull(name); return }
    putObject(name).also { o ->
        o.put("PurityCode", j.purityCode)
        // PurityFactor is explicit null when unknown.
        if (j.purityFactor == null) o.putNull("PurityFactor") else o.put("PurityFactor", j.purityFactor)
        // The weights, rates and values use plain put and read back as zero when missing.
        o.put("GrossWeightGrams", j.grossWeightGrams)
        o.put("MetalWeightGrams", j.metalWeightGrams)
        o.put("StoneWeightGrams", j.stoneWeightGrams)
        o.put("MetalRatePerGram", j.metalRatePerGram)
        o.put("MetalBuyRatePerGram", j.metalBuyRatePerGram)
        o.put("MetalValue", j.metalValue)
        o.put("MakingCharge", j.makingCharge)
        // MakingChargeMode is written by name and read with exact valueOf.
        o.put("MakingChargeMode", j.makingChargeMode.name)
        o.put("MakingChargeRatePerGram", j.makingChargeRatePerGram)
        // GoldRateId, CertificateNo and TagCode are explicit null when absent.
        if (j.goldRateId == null) o.putNull("GoldRateId") else o.put("GoldRateId", j.goldRateId.toString())
        if (j.certificateNo == null) o.putNull("CertificateNo") else o.put("CertificateNo", j.certificateNo)
        if (j.tagCode == null) o.putNull("TagCode") else o.put("TagCode", j.tagCode)
        // IsStudded is always written.
        o.put("IsStudded", j.isStudded)
        // Optional measurement-correction fields; omitted when null.
        j.measurementBasis?.let { o.put("MeasurementBasis", it) }
        // The tag weights are omitted when null.
        j.tagGrossWeightGrams?.let { o.put("TagGrossWeightGrams", it) }
        j.tagStoneWeightGrams?.let { o.put("TagStoneWeightGrams", it) }
        // CorrectionReason and CorrectionApproverId are omitted when null.
        j.correctionReason?.let { o.put("CorrectionReason", it) }
        j.correctionApproverId?.let { o.put("CorrectionApproverId", it.toString()) }
        // Optional making-charge approval snapshot.
        j.makingChargeApproval?.let { o.putApproval("MakingChargeApproval", it) }
        // The making-charge minimum and policy version are omitted when null.
        j.makingChargeMinimumPerGram?.let { o.put("MakingChargeMinimumPerGram", it) }
        j.makingChargePolicyVersion?.let { o.put("MakingChargePolicyVersion", it) }
        // CostBasis is a nested object written only when present.
        j.costBasis?.let { c -> o.putObject("CostBasis").also {
            // Uom and Source are text; the reader accepts indexes too and falls back to "PerPiece"
            // and "Product".
            it.put("Uom", c.uom); it.put("UnitCost", c.unitCost)
            // Grams and LineCost read back as zero when missing.
            it.put("Grams", c.grams); it.put("LineCost", c.lineCost)
            // Source closes the CostBasis object.
            it.put("Source", c.source) } }
        // Optional rate quotation stamp.
        j.rateVersion?.let { o.put("RateVersion", it) }
        // RateSource is omitted when null.
        j.rateSource?.let { o.put("RateSource", it) }
        // The rate timestamps are written with toString.
        j.rateQuotedAt?.let { o.put("RateQuotedAt", it.toString()) }
        // RateValidUntil is omitted when null.
        j.rateValidUntil?.let { o.put("RateValidUntil", it.toString()) }
        // QuotedUnit accepts an index into its listed names on read.
        j.quotedUnit?.let { o.put("QuotedUnit", it) }
        // The entered weight value is omitted when null.
        j.enteredWeightValue?.let { o.put("EnteredWeightValue", it) }
        // EnteredWeightUnit accepts an index into its listed names on read.
        j.enteredWeightUnit?.let { o.put("EnteredWeightUnit", it) }
        // GramsPerBaht is omitted when null.
        j.gramsPerBaht?.let { o.put("GramsPerBaht", it) }
        // The rate override approval reuses putApproval.
        j.rateOverrideApproval?.let { o.putApproval("RateOverrideApproval", it) }
        // PieceId is written with toString when present.
        j.pieceId?.let { o.put("PieceId", it.toString()) }
    }
}

/**
 * Writes a trade-in tender object under name; callers omit the key entirely when there is no
 * trade-in.
 */
internal fun ObjectNode.putTradeIn(name: String, t: TradeInTender) {
    putObject(name).also { o ->
        o.put("AllocationId", t.allocationId.toString())
        o.put("GoldBuyBackId", t.goldBuyBackId.toString())
        // Value, Applied and Payout read back as zero when missing.
        o.put("Value", t.value)
        o.put("Applied", t.applied)
        o.put("Payout", t.payout)
        // PayoutMethod is explicit null when unset.
        if (t.payoutMethod == null) o.putNull("PayoutMethod") else o.put("PayoutMethod", t.payoutMethod)
        // PayoutReference is explicit null when unset.
        if (t.payoutReference == null) o.putNull("PayoutReference") else o.put("PayoutReference", t.payoutReference)
        // Retained reads back as zero when missing.
        o.put("Retained", t.retained)
        o.put("PayoutCashAmount", t.payoutCashAmount)
        // The cash and bank payout amounts read back as zero when missing.
        o.put("PayoutBankAmount", t.payoutBankAmount)
    }
}

/**
 * Reads a trade-in block, or null when there is none.
 */
internal fun readTradeIn(node: JsonNode?): TradeInTender? {
    // Absent and JSON null both give null.
    if (node == null || node.isNull) return null
    // A return inside the argument list exits readTradeIn, so a missing AllocationId or
    // GoldBuyBackId yields null rather than a partial tender.
    return TradeInTender(
        allocationId = node.uuid("AllocationId") ?: return null,
        goldBuyBackId = node.uuid("GoldBuyBackId") ?: return null,
        value = node.dec("Value") ?: BigDecimal.ZERO,
        applied = node.dec("Applied") ?: BigDecimal.ZERO,
        payout = node.dec("Payout") ?: BigDecimal.ZERO,
        payoutMethod = node.str("PayoutMethod"),
        payoutReference = node.str("PayoutReference"),
        retained = node.dec("Retained") ?: BigDecimal.ZERO,
        payoutCashAmount = node.dec("PayoutCashAmount") ?: BigDecimal.ZERO,
        payoutBankAmount = node.dec("PayoutBankAmount") ?: BigDecimal.ZERO)
}

// Approval snapshot codec; nullable fields inside the snapshot are written as explicit null.
private fun ObjectNode.putApproval(name: String, a: MakingChargeApproval) {
    // Creates the nested approval object, replacing any value already stored under name.
    val o = putObject(name)
    // ApprovalId is required by readApproval.
    o.put("ApprovalId", a.approvalId.toString())
    // ApproverUserId is explicit null when unknown.
    if (a.approverUserId == null) o.putNull("ApproverUserId") else o.put("ApproverUserId", a.approverUserId.toString())
    // Name, role and reason code read as empty strings when missing.
    o.put("ApproverName", a.approverName)
    o.put("ApproverRole", a.approverRole)
    o.put("ReasonCode", a.reasonCode)
    // ReasonText is explicit null when absent.
    if (a.reasonText == null) o.putNull("ReasonText") else o.put("ReasonText", a.reasonText)
    // PolicyVersion reads as 0 when missing.
    o.put("PolicyVersion", a.policyVersion)
    // The minimum and the three original values read as zero when missing.
    o.put("MinimumPerGram", a.minimumPerGram)
    // OriginalMode is text and reads back as the PerGram name when missing.
    o.put("OriginalMode", a.originalMode)
    o.put("OriginalRatePerGram", a.originalRatePerGram)
    o.put("OriginalTotal", a.originalTotal)
    // ApprovedMode follows the same fallback.
    o.put("ApprovedMode", a.approvedMode)
    o.put("ApprovedRatePerGram", a.approvedRatePerGram)
    // ApprovedTotal reads as zero when missing.
    o.put("ApprovedTotal", a.approvedTotal)
    // ApprovedAt is required by readApproval, which returns null without it.
    o.put("ApprovedAt", a.approvedAt.toString())
    // TerminalId is explicit null when absent.
    if (a.terminalId == null) o.putNull("TerminalId") else o.put("TerminalId", a.terminalId.toString())
}

/**
 * Reads an approval snapshot, or null when the node is absent or incomplete.
 */
private fun readApproval(node: JsonNode?): MakingChargeApproval? {
    // Absent and JSON null both give null.
    if (node == null || node.isNull) return null
    // Both ApprovalId and ApprovedAt must be present, or the whole snapshot reads as null.
    return MakingChargeApproval(
        approvalId = node.uuid("ApprovalId") ?: return null,
        approverUserId = node.uuid("ApproverUserId"),
        approverName = node.str("ApproverName") ?: "",
        approverRole = node.str("ApproverRole") ?: "",
        reasonCode = node.str("ReasonCode") ?: "",
        reasonText = node.str("ReasonText"),
        policyVersion = node.intOrNull("PolicyVersion") ?: 0,
        minimumPerGram = node.dec("MinimumPerGram") ?: BigDecimal.ZERO,
        originalMode = node.str("OriginalMode") ?: MakingChargeMode.PerGram.name,
        originalRatePerGram = node.dec("OriginalRatePerGram") ?: BigDecimal.ZERO,
        originalTotal = node.dec("OriginalTotal") ?: BigDecimal.ZERO,
        approvedMode = node.str("ApprovedMode") ?: MakingChargeMode.PerGram.name,
        approvedRatePerGram = node.dec("ApprovedRatePerGram") ?: BigDecimal.ZERO,
        approvedTotal = node.dec("ApprovedTotal") ?: BigDecimal.ZERO,
        approvedAt = node.odt("ApprovedAt") ?: return null,
        terminalId = node.uuid("TerminalId"))
}

/** Read an enum-ish field that may arrive as the enum member name or as a numeric
 *  index into [names], and return the name token. An out-of-range index returns null. */
internal fun JsonNode.enumText(name: String, names: List<String>): String? {
    // An absent or null key gives null.
    val n = field(name) ?: return null
    // A number is an index into names, so 0 gives the first name and an index past the end gives
    // null; any text passes through unchanged, even if it is not in names.
    return if (n.isNumber) names.getOrNull(n.asInt()) else n.asText()
}

/**
 * Reads the line-level jewellery detail written by putJewellery.
 */
internal fun readJewellery(node: JsonNode?): JewelleryLineDetail? {
    // Absent and JSON null both give null.
    if (node == null || node.isNull) return null
    // MakingChargeMode uses exact valueOf and throws for unknown text; the unit-like fields go
    // through enumText. CostBasis is built only when its object is present.
    return JewelleryLineDetail(
        purityCode = node.str("PurityCode") ?: "",
        purityFactor = node.dec("PurityFactor"),
        grossWeightGrams = node.dec("GrossWeightGrams") ?: BigDecimal.ZERO,
        metalWeightGrams = node.dec("MetalWeightGrams") ?: BigDecimal.ZERO,
        stoneWeightGrams = node.dec("StoneWeightGrams") ?: BigDecimal.ZERO,
        metalRatePerGram = node.dec("MetalRatePerGram") ?: BigDecimal.ZERO,
        metalBuyRatePerGram = node.dec("MetalBuyRatePerGram") ?: BigDecimal.ZERO,
        metalValue = node.dec("MetalValue") ?: BigDecimal.ZERO,
        makingCharge = node.dec("MakingCharge") ?: BigDecimal.ZERO,
        makingChargeMode = node.str("MakingChargeMode")?.let(MakingChargeMode::valueOf) ?: MakingChargeMode.PerGram,
        makingChargeRatePerGram = node.dec("MakingChargeRatePerGram") ?: BigDecimal.ZERO,
        goldRateId = node.uuid("GoldRateId"),
        certificateNo = node.str("CertificateNo"),
        tagCode = node.str("TagCode"),
        isStudded = node.get("IsStudded")?.asBoolean() ?: false,
        // Accepts the enum member name or a numeric index (enumText).
        measurementBasis = node.enumText("MeasurementBasis",
            listOf("Tagged", "Weighed", "Corrected", "Unknown")),
        tagGrossWeightGrams = node.dec("TagGrossWeightGrams"),
        tagStoneWeightGrams = node.dec("TagStoneWeightGrams"),
        correctionReason = node.str("CorrectionReason"),
        correctionApproverId = node.uuid("CorrectionApproverId"),
        makingChargeApproval = readApproval(node.field("MakingChargeApproval")),
        makingChargeMinimumPerGram = node.dec("MakingChargeMinimumPerGram"),
        makingChargePolicyVersion = node.intOrNull("MakingChargePolicyVersion"),
        costBasis = node.field("CostBasis")?.let { c -> CostBasis(
            uom = c.enumText("Uom", listOf("PerGram", "PerPiece")) ?: "PerPiece",
            unitCost = c.dec("UnitCost") ?: BigDecimal.ZERO,
            grams = c.dec("Grams") ?: BigDecimal.ZERO,
            lineCost = c.dec("LineCost") ?: BigDecimal.ZERO,
            source = c.enumText("Source", listOf("Product", "BuyRate", "Piece")) ?: "Product") },
        rateVersion = node.intOrNull("RateVersion"),
        rateSource = node.str("RateSource"),
        rateQuotedAt = node.odt("RateQuotedAt"),
        rateValidUntil = node.odt("RateValidUntil"),
        quotedUnit = node.enumText("QuotedUnit",
            listOf("Gram", "BahtOrnament", "BahtBullion")),
        enteredWeightValue = node.dec("EnteredWeightValue"),
        enteredWeightUnit = node.enumText("EnteredWeightUnit",
            listOf("Gram", "Baht", "Salueng")),
        gramsPerBaht = node.dec("GramsPerBaht"),
        rateOverrideApproval = readApproval(node.field("RateOverrideApproval")),
        pieceId = node.uuid("PieceId"))
}

// ---------------- Jewellery product master ----------------

/** null when the node is absent or JSON null; a missing PurityCode reads as empty. */
internal fun readJewelleryProduct(node: JsonNode?): JewelleryProductDetail? {
    // Absent and JSON null both give null.
    if (node == null || node.isNull) return null
    // Weights and charges stay nullable here, unlike the line-level reader, which uses zero.
    // MakingChargeMode uses exact valueOf.
    return JewelleryProductDetail(
        purityCode = node.str("PurityCode") ?: "",
        purityFactor = node.dec("PurityFactor"),
        grossWeightGrams = node.dec("GrossWeightGrams"),
        metalWeightGrams = node.dec("MetalWeightGrams"),
        stoneWeightGrams = node.dec("StoneWeightGrams"),
        stoneDetail = node.str("StoneDetail"),
        certificateNo = node.str("CertificateNo"),
        isStudded = node.get("IsStudded")?.asBoolean() ?: false,
        makingChargeMode = node.str("MakingChargeMode")?.let(MakingChargeMode::valueOf) ?: MakingChargeMode.PerGram,
        makingCharge = node.dec("MakingCharge"),
        makingChargePerGram = node.dec("MakingChargePerGram"),
        tagCode = node.str("TagCode"))
}

/** Writes the jewellery block, or explicit null when there is none. */
internal fun ObjectNode.putJewelleryProduct(name: String, j: JewelleryProductDetail?) {
    // A null detail writes JSON null and returns.
    if (j == null) { putNull(name); return }
    // The product-level block is always an object when present.
    val o = putObject(name)
    // PurityCode is always written.
    o.put("PurityCode", j.purityCode)
    // Each nullable weight or factor is explicit null when unknown.
    if (j.purityFactor == null) o.putNull("PurityFactor") else o.put("PurityFactor", j.purityFactor)
    if (j.grossWeightGrams == null) o.putNull("GrossWeightGrams") else o.put("GrossWeightGrams", j.grossWeightGrams)
    if (j.metalWeightGrams == null) o.putNull("MetalWeightGrams") else o.put("MetalWeightGrams", j.metalWeightGrams)
    if (j.stoneWeightGrams == null) o.putNull("StoneWeightGrams") else o.put("StoneWeightGrams", j.stoneWeightGrams)
    // StoneDetail is explicit null when absent.
    if (j.stoneDetail == null) o.putNull("StoneDetail") else o.put("StoneDetail", j.stoneDetail)
    // CertificateNo is explicit null when absent.
    if (j.certificateNo == null) o.putNull("CertificateNo") else o.put("CertificateNo", j.certificateNo)
    // IsStudded is always written.
    o.put("IsStudded", j.isStudded)
    // MakingChargeMode is written by name.
    o.put("MakingChargeMode", j.makingChargeMode.name)
    // MakingCharge is explicit null when unset.
    if (j.makingCharge == null) o.putNull("MakingCharge") else o.put("MakingCharge", j.makingCharge)
    // MakingChargePerGram is explicit null when unset.
    if (j.makingChargePerGram == null) o.putNull("MakingChargePerGram") else o.put("MakingChargePerGram", j.makingChargePerGram)
    // TagCode is explicit null when absent; readJewelleryProduct reads it back as null.
    if (j.tagCode == null) o.putNull("TagCode") else o.put("TagCode", j.tagCode)
}
