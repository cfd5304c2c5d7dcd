package com.garnevel.core.litemenu

import java.math.BigDecimal

/// The result of asking for a top-up link.
sealed interface TopUpLinkResult {
    /// The minimum top-up amount.
    data class Amount(val minimum: BigDecimal?) : TopUpLinkResult

    /// A top-up link. Its text form leaves the URL out.
    class Link(val url: String) : TopUpLinkResult {
        /**
         * Overridden so that logging or printing this result never shows the URL. This is also why
         * Link is a plain class and not a data class.
         */
        override fun toString(): String = "Link"
    }

    data object Offline : TopUpLinkResult

    data object Failed : TopUpLinkResult

    /// No PIN is set.
    data object PinMissing : TopUpLinkResult

    /// The PIN was wrong.
    data object WrongPin : TopUpLinkResult

    /// Too many wrong tries.
    data class TooMany(val retryAfterSec: Int?) : TopUpLinkResult
}
