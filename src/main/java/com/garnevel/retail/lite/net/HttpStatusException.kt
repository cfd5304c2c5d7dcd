package com.garnevel.retail.lite.net

/** A non-2xx response, carrying its status code. */
class HttpStatusException(val code: Int) : Exception("HTTP $code")
