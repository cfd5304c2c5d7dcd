package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

/**
 * Everything the Delivery pricing screen needs: the radius rule and fee
 * presets, their per-row permissions and reasons, the cap, and the
 * rider-floor reference.
 */
data class DeliveryPricingView(
    val currency: String,
    val country: String,
    val state: String?,
    val mode: String = "Distance",
    // Per-row access, so the screen renders and locks from data rather than a
    // hard-coded mode.
    val rows: Map<DeliveryRow, RowAccess> = emptyMap(),
    val maxKm: Int,
    val maxKmLimit: Int = 10,
    val fee: FeeNumbers,
    val presets: List<FeeNumbers>,
    val riderFloor: BigDecimal,
    val preview: List<PreviewPoint>,
    val freeMode: FreeMode = FreeMode.Off,
    val freeAbove: BigDecimal? = null,
    val suggestedAbove: BigDecimal,
    val selfDelivery: Boolean = false,
    val shopPaysRider: BigDecimal,
    val peak: PeakChoice,
    val peakWindows: List<PeakWindow> = DeliveryRules.WINDOWS,
    val weekend: WeekendChoice,
    val defaultDays: List<String>,
    val cap: BigDecimal,
    val backOfficePath: String = "/online-ordering/delivery-charges",
    val deliveryEnabled: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val zones: List<DeliveryZoneRow> = emptyList(),
    val maxZones: Int = 0,
    val roadFactor: Double = 1.0,
) {
    /**
     * A row missing from rows gets a default-constructed RowAccess, so lookups never return null,
     * even with the empty default map. readOnly checks only the entries actually in the map, while
     * reason walks every DeliveryRow through this method, so only reason ever sees the defaults.
     */
    fun row(row: DeliveryRow): RowAccess = rows[row] ?: RowAccess()

    /** True when any row is view-only. */
    val readOnly: Boolean get() = rows.values.any { !it.editable }

    /** The reason of the first view-only row, in row order. */
    val reason: String? get() = DeliveryRow.entries.map { row(it) }.firstOrNull { !it.editable }?.reason
}
