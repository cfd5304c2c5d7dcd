package com.garnevel.core.liteonline

import kotlin.text.equals

/**
 * Equality, hashCode and copy cover every constructor property, including the nested details and
 * screening, so snapshots differing in any one field compare unequal.
 */
data class OnlineShop(
    val storeId: String,
    val kind: ShopKind,
    val listed: Boolean,
    val takingOrders: Boolean,
    val status: ShopStatus,
    val closesAt: String?,
    val nextOpening: String?,
    val pausedUntil: String?,
    val hours: List<DayHours>,
    val closedDays: List<ClosedDay>,
    val online: Int,
    val total: Int,
    val soldOutToday: Int,
    val pickup: Boolean,
    val delivery: Boolean,
    val maxKm: Int,
    val prepMinutes: Int?,
    val hasQr: Boolean,
    val shareUrl: String?,
    val currency: String,
    val deliveryBlockedBy: String? = null,
    val deliveryWanted: Boolean? = null,
    val logoUrl: String? = null,
    val shopPhotoUrl: String? = null,
    val shopfront: Shopfront = Shopfront(),
    val screening: MerchantScreening = MerchantScreening(),
    val selfDelivery: Boolean = false,
    val types: List<String>? = null,
    // The name the shop was given at setup.
    val shopName: String? = null,
    // The merchant's own name, which several locations can share.
    val organizationName: String? = null,
    val details: ShopDetails = ShopDetails(),
    val detailsSaved: Boolean = false,
) {
    // True only when the payment QR is what blocks delivery. Without an
    // explicit delivery wish, the reported blocker decides, or else a
    // delivery offer with no QR set up.
    val deliveryNeedsQr: Boolean
        get() = if (deliveryWanted != null) deliveryWanted == true && deliveryBlockedBy.equals(
            "PaymentQr",
            ignoreCase = true
        )
        else deliveryBlockedBy?.equals(
            "PaymentQr",
            ignoreCase = true
        ) ?: (delivery && !hasQr)

    /**
     * An explicit delivery wish makes any reported blocker count, so a true wish with blocker
     * "Address" is blocked. Without a wish this falls back to deliveryNeedsQr, where "Address"
     * gives false.
     */
    val deliveryBlocked: Boolean
        get() = if (deliveryWanted != null) deliveryWanted == true && deliveryBlockedBy != null
        else deliveryNeedsQr
}
