package com.garnevel.core.liteonline

/**
 * The message reads "HTTP 500", or "HTTP 500 Reason" when a reason is present.
 */
class OnlineShopHttpException(
    val status: Int,
    val reason: String?,
    val serverMessage: String?,
    /** The field names the server reported with the error. */
    val fields: List<String> = emptyList(),
) : Exception("HTTP $status${reason?.let { " $it" } ?: ""}")
