package com.garnevel.feature.onlineorders

import java.util.UUID

/** Resumes online ordering for the shop identified by [uuid]. */
internal suspend fun OnlineShopApi.resumeOrders(uuid: UUID): Result<*> =
    resume(uuid)
