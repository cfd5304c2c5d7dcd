/*
 * Holds one catalogue product as an immutable value: stock, pharmacy, stall, jewellery and pricing
 * attributes, plus the sync bookkeeping required by SyncEntity. Only productId has no default.
 * canSell is computed from type when the instance is built, and is false only for RawMaterial.
 * Because this is a data class, copy() keeps the existing canSell rather than recomputing it from
 * a new type. The getters at the end read the option and price lists on every access, with nothing
 * cached, and displayPrice combines pricedByVariance and pricedAtTill to decide whether selling is
 * shown.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/** A sellable product in the catalogue. */
data class Product(
    val productId: UUID,
    val name: String = "",
    val code: String = "",
    val sku: String? = null,
    val description: String? = null,
    val isDiscontinued: Boolean = false,
    val type: ProductType = ProductType.InventoryGoods,
    val accountingClass: ProductAccountingClass? = null,
    val passThroughKind: PassThroughKind? = null,
    val brand: String? = null,
    val category: String? = null,
    val subCategory: String? = null,
    val kitchenType: String? = null,
    val drugCategory: DrugCategory? = null,
    val requiresPharmacist: Boolean = false,
    val requiresPatientId: Boolean = false,
    val isControlledSubstance: Boolean = false,
    val maxQuantityPerTransaction: Int? = null,
    val activeIngredient: String? = null,
    val pregnancyCategory: String? = null,
    val genericName: String? = null,
    val strength: String? = null,
    val dosageForm: String? = null,
    val thaiDrugName: String? = null,
    val malayDrugName: String? = null,
    val imageStoreId: String? = null,
    val color: String? = null,
    val selling: BigDecimal = BigDecimal.ZERO,
    val buying: BigDecimal = BigDecimal.ZERO,
    val taxId: UUID? = null,
    val trackInventory: Boolean = true,
    val isTillControlled: Boolean = false,
    val uomType: UomType = UomType.None,
    val weightUom: WeightUom? = null,
    val isMarketPrice: Boolean = false,
    val priceAfterTax: Boolean = false,
    val jewellery: JewelleryProductDetail? = null,
    val trackingMode: InventoryTrackingMode = InventoryTrackingMode.None,
    val lowStockLevel: BigDecimal? = null,
    val highStockLevel: BigDecimal? = null,
    val reorderQuantity: BigDecimal? = null,
    val variances: List<ProductVariance> = emptyList(),
    val addOns: List<AddOnItemOption> = emptyList(),
    val channelPrices: List<SalesChannelPrice> = emptyList(),
    val portionPresets: List<PortionPreset> = emptyList(),
    val alternateBarcodes: List<ProductAlternateBarcode> = emptyList(),
    val defaultSupplierId: UUID? = null,
    val defaultSupplierName: String? = null,
    val isConsignment: Boolean = false,
    val consignmentSupplierId: UUID? = null,
    val isLeftOutOfCount: Boolean = false,
    val stallItemKind: StallItemKind = StallItemKind.Sold,
    val stallSellMode: StallSellMode = StallSellMode.Packed,
    val stallCountUnit: String? = null,
    val stallPortionUnit: String? = null,
    val stallPortionsPerUnit: BigDecimal = BigDecimal.ONE,
    val stallRecipe: List<StallRecipeLine> = emptyList(),
    val canSell: Boolean = (type != ProductType.RawMaterial),
    val tileOrder: Int? = null,
    val bundleDefinition: BundleDefinition? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    val addOnGroups: List<ProductAddOnGroup> = emptyList(),
) : SyncEntity {
    // True when at least one variance or add-on exists, including discontinued variances.
    // addOnGroups is not consulted.
    val hasOptions: Boolean get() = variances.isNotEmpty() || addOns.isNotEmpty()

    // Counts only channel prices that are offered and carry a real channel id. An offered entry
    // whose id equals EMPTY_UUID is ignored.
    val hasSalesChannels: Boolean
        get() = channelPrices.any { it.isOffered && it.salesChannelId != EMPTY_UUID }

    // Discontinued variances are skipped, so a product whose variances are all discontinued is
    // priced by its own selling field again. For example, with two discontinued variances this is
    // false, and displayPrice returns selling even when it is zero.
    val pricedByVariance: Boolean get() = variances.any { !it.isDiscontinued }

    // Together with pricedByVariance, this decides displayPrice. An OpenNonGoods product with
    // selling 0 gets null, while one with selling 12.50 still gets 12.50.
    val pricedAtTill: Boolean get() = type == ProductType.OpenNonGoods

    /** Selling price; null when priced per variance or at the till without a positive selling price. */
    val displayPrice: BigDecimal?
        get() = selling.takeIf { !(pricedByVariance || pricedAtTill) || it.signum() > 0 }
}
