package com.garnevel.feature.waiter.net

/**
 * Wire type for `POST /api/fnb/table-events`.
 */
enum class TableEventType {
    /**
     * Names are sent as-is in `type`; renaming a constant changes the payload.
     */
    SessionSeated,
    OrderSentToKitchen,
    TableUpdated,
}
