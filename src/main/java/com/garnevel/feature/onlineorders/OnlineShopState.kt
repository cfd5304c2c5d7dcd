package com.garnevel.feature.onlineorders

import java.time.OffsetDateTime

/**
 * The shop's posture: the reconciled answer to "are online orders flowing?".
 *
 * [LiteShopStatus] carries the platform's per-store status and [FnbListing.enabled] the
 * listing flag; a disabled listing wins ([Off]), otherwise the platform status decides.
 */
sealed interface OnlineShopState {
    /** Orders can flow. */
    data object Open : OnlineShopState

    /** Not taking orders; [until] when known. */
    data class Paused(val until: OffsetDateTime?) : OnlineShopState

    /** [FnbListing.enabled] is false. */
    data object Off : OnlineShopState

    /** The platform status is unavailable — no promise either way. */
    data object Unknown : OnlineShopState
}
