package com.garnevel.core.fnbui.liteorders

import kotlinx.coroutines.flow.update

/**
 * Run one listing fetch and fold the outcome into the state: a fetched listing replaces the old one,
 * and a failure sets the notice — a refusal's own reason when it gives one.
 */
internal suspend fun listing(
    fetch: suspend (LiteOrdersConnection) -> Result<FnbListing>,
    connection: LiteOrdersConnection,
    hub: LiteFnbOrdersHub,
) {
    val fetched = fetch(connection)
    hub._state.update {
        // A failed fetch keeps the previous listing, a successful one clears the notice, and
        // loading ends either way.
        it.copy(
            listing = fetched.getOrNull() ?: it.listing,
            notice = fetched.exceptionOrNull()?.let { (it as? FnbListingRefused)?.reason ?: LiteFnbOrdersHub.noticeOf(it) },
            listingBusy = false,
        )
    }
}
