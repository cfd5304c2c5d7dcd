package com.garnevel.mixedrice.lite.net

/**
 * A non-success HTTP status, exposed as [code].
 */
internal class HttpStatusException(val code: Int) : Exception("HTTP $code")
