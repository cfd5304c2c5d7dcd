package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * A delivery coverage area for a store. How an address or basket is matched is
 * set by [kind]: a [DeliveryZoneKind.Ring], a [DeliveryZoneKind.Postcode] list,
 * or a [DeliveryZoneKind.Area] polygon — the fields of the other kinds are ignored.
 *
 * @property deliveryZoneId Zone identifier.
 * @property storeId Owning store.
 * @property name Operator label.
 * @property postalCodePrefix Postcode prefix to match, e.g. "KN".
 * @property radiusKm Delivery radius from the store location (the ring's outer edge).
 * @property baseFee Fee charged for addresses in this zone.
 * @property minimumOrderAmount Minimum order amount. `null` = no minimum.
 * @property isActive Whether the zone is active.
 * @property kind How the zone is matched.
 * @property innerKm Ring: the inner radius; null means a solid disc.
 * @property postalCodes Postcode: the district codes (e.g. "KN", "KN01").
 * @property polygon Area: the polygon vertices, in order.
 * @property etaMinutes Optional delivery-time estimate.
 * @property color Optional map-overlay colour (e.g. "#1E88E5").
 * @property sortOrder List ordering.
 */
data class DeliveryZone(
    val deliveryZoneId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val name: String = "",
    val postalCodePrefix: String? = null,
    val radiusKm: BigDecimal? = null,
    val baseFee: BigDecimal = BigDecimal.ZERO,
    val minimumOrderAmount: BigDecimal? = null,
    val isActive: Boolean = true,
    val kind: DeliveryZoneKind = DeliveryZoneKind.Postcode,
    val innerKm: BigDecimal? = null,
    val postalCodes: List<String> = emptyList(),
    val polygon: List<GeoPoint> = emptyList(),
    val etaMinutes: Int? = null,
    val color: String? = null,
    val sortOrder: Int = 0,
)
