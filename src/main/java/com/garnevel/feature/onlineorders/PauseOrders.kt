package com.garnevel.feature.onlineorders

import java.util.UUID

/** Pauses online ordering for the shop identified by [uuid]. */
internal suspend fun OnlineShopApi.pauseOrders(uuid: UUID): Result<*> =
    pause(uuid)
