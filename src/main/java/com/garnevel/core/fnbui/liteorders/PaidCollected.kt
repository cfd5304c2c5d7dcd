package com.garnevel.core.fnbui.liteorders

import java.util.UUID

/**
 * Report the paid order as collected under the cash intent's [key], signed by the
 * current staff member (blank when there is none).
 */
internal suspend fun paidCollected(
    connection: LiteOrdersConnection,
    order: LiteAppOrder,
    hub: LiteFnbOrdersHub,
    key: UUID,
): Result<Unit> = connection.api.paidCollected(order.id, hub.staff() ?: "", key)
