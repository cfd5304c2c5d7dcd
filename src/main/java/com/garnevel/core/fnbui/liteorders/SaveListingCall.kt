package com.garnevel.core.fnbui.liteorders

/**
 * Full-replace write of the Lite configuration blob. Success gets a shop-only
 * refresh.
 */
internal suspend fun LiteFnbOrdersHub.saveListingCall(
    listing: FnbListing,
    env: LiteOrdersConnection,
): Result<FnbListing> =
    env.api.saveListing(env.storeId, listing).also { result ->
        result.onSuccess {
            // Runs only when the save succeeds; a failed save returns its error without
            // refreshing.
            refreshStatusOnly()
        }
    }
