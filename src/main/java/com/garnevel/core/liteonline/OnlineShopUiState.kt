package com.garnevel.core.liteonline

/** What the shop screen shows, and which action (if any) is running. */
data class OnlineShopUiState(
    val shop: OnlineShop? = null,
    val busy: ShopAction? = null,
    val error: OnlineError? = null,
    val hoursDraft: List<DayHours>? = null,
    val hoursProblem: HoursProblem? = null,
    /** The types tab's own state, kept apart from the shop load. */
    val typesDraft: OnlineShopTypes? = null,
    val typesBusy: Boolean = false,
    val typesError: String? = null,
) {
    /**
     * Only the initial load counts as loading; other busy actions leave this false.
     */
    val loading: Boolean
        get() = busy == ShopAction.Load
}
