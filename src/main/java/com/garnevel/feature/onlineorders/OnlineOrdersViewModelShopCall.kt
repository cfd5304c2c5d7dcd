/*
 * Runs the given shop call for one store and turns any failure into feedback text and cause. It
 * then clears the shop busy flag and reloads the shop.
 */
package com.garnevel.feature.onlineorders

import java.util.UUID
import kotlinx.coroutines.flow.update

/** Apply a shop intent's outcome as transient feedback, then reload the shop. */
private suspend fun OnlineOrdersViewModel.shopCall(
    call: suspend (OnlineShopApi, UUID) -> Result<*>,
    api: OnlineShopApi,
    store: UUID,
) {
    val feedback =
        onlineActionFeedback(
            failure = call(api, store).exceptionOrNull(),
            fallback = "",
            text = text,
            retainDiagnostics = retainServerDiagnostics,
        )
    // The state update comes before readShop, so the busy flag is cleared first.
    _state.update { it.copy(error = feedback.message, shopBusy = false, errorCause = feedback.cause) }
    readShop()
}
