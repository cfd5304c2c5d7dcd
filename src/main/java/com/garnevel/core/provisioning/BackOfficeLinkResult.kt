package com.garnevel.core.provisioning

/** The resolution of a back-office link request. */
sealed interface BackOfficeLinkResult {
    /** A link URL was issued. */
    class Ok(val url: String) : BackOfficeLinkResult {
        override fun toString(): String = "Ok"   // keeps the URL out of toString
    }

    data object NotAvailable : BackOfficeLinkResult

    data object WrongPin : BackOfficeLinkResult

    /**
     * retryAfterSec is nullable, so callers must handle a rate limit that carries no retry delay.
     */
    data class TooMany(val retryAfterSec: Int?) : BackOfficeLinkResult

    data class Failed(val httpCode: Int?) : BackOfficeLinkResult
}
