package com.garnevel.feature.onlineorders

/**
 * Wording of the Accept button for a pending cash pickup.
 */
enum class CashPickupAccept {
    /** Accept label that names cooking. */
    Cook,

    /** Accept label that names making the order. */
    Make,

    /** The ordinary Accept label; used when the order is not a pending cash pickup. */
    Plain,
}
