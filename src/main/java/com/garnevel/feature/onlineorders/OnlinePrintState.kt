package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.liteorders.FnbListing
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersApi
import com.garnevel.core.fnbui.liteorders.LiteShopStatus
import java.util.UUID

/**
 * Thin adapter: exposes a [LiteFnbOrdersApi] as an [OnlineShopApi] by delegating each call
 * unchanged to the wrapped instance.
 */
fun LiteFnbOrdersApi.asOnlineShopApi(): OnlineShopApi = object : OnlineShopApi {
    // The labelled receiver is needed: a bare call here would resolve to this override and
    // recurse.
    override suspend fun status(storeId: UUID) = this@asOnlineShopApi.status(storeId)
    override suspend fun listing(storeId: UUID) = this@asOnlineShopApi.listing(storeId)
    override suspend fun pause(storeId: UUID) = this@asOnlineShopApi.pause(storeId)
    override suspend fun resume(storeId: UUID) = this@asOnlineShopApi.resume(storeId)
}

/**
 * Resolve the shop state from the platform status and the listing. A disabled listing
 * reports [OnlineShopState.Off]; otherwise a missing status is [OnlineShopState.Unknown],
 * and the status decides between [OnlineShopState.Open] and [OnlineShopState.Paused].
 */
fun shopStateOf(status: LiteShopStatus?, listing: FnbListing?): OnlineShopState = when {
    // Checked first so a disabled listing gives Off even when status is null or taking orders; a
    // null listing never counts as disabled.
    listing != null && !listing.enabled -> OnlineShopState.Off
    status == null -> OnlineShopState.Unknown
    status.takingOrders -> OnlineShopState.Open
    else -> OnlineShopState.Paused(status.pausedUntil)
}
