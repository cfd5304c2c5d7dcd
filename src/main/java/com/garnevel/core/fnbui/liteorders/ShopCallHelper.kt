package com.garnevel.core.fnbui.liteorders

import kotlinx.coroutines.flow.update

/**
 * Shared body for the shop-control commands. The returned [LiteShopStatus] is
 * swapped into [LiteOrdersState.shop]; on failure the previous status is kept
 * and the error message is stored.
 */
internal suspend fun LiteFnbOrdersHub.shopCallHelper(
    call: suspend (LiteOrdersConnection) -> Result<LiteShopStatus>,
    env: LiteOrdersConnection,
) {
    val result = call(env)
    // shopBusy is cleared on both outcomes, and a success sets shopTransient to null, wiping any
    // earlier error message.
    _state.update {
        it.copy(
            shop = result.getOrNull() ?: it.shop,
            shopBusy = false,
            shopError = result.exceptionOrNull()?.message,
        )
    }
}
