package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.liteorders.FnbListing
import com.garnevel.core.fnbui.liteorders.LiteShopStatus
import java.util.UUID

/**
 * The read/act calls the shop-wide state needs, in the same `suspend … : Result` shape as
 * [LiteFnbOrdersApi] (see [asOnlineShopApi]).
 */
interface OnlineShopApi {
    /**
     * Failures come back in the Result; getOrNull() of status and listing gives shopStateOf the
     * nullable inputs it accepts.
     */
    suspend fun status(storeId: UUID): Result<LiteShopStatus>
    suspend fun listing(storeId: UUID): Result<FnbListing>
    suspend fun pause(storeId: UUID): Result<LiteShopStatus>
    suspend fun resume(storeId: UUID): Result<LiteShopStatus>
}
