package com.garnevel.feature.waiter.net

/** HTTP failure carrying the response status [code]. */
class HttpStatusException(
    val code: Int,
) : Exception("HTTP $code")
