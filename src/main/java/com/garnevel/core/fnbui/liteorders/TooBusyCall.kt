package com.garnevel.core.fnbui.liteorders

/**
 * Rejects the order as "TooBusy" with no items; refreshes status on success.
 */
internal suspend fun LiteFnbOrdersHub.tooBusyCall(
    order: LiteAppOrder,
    env: LiteOrdersConnection,
): Result<Unit> =
    env.api.reject(order.id, "TooBusy", emptySet()).also { result ->
        result.onSuccess {
            // Runs only when the reject succeeds; a failed reject returns its error without
            // refreshing.
            refreshStatus()
        }
    }
