package com.garnevel.fullservice.lite.net

/** An HTTP-status-only pull failure carrying the status code. */
class HttpStatusException(val code: Int) : Exception("HTTP $code")
