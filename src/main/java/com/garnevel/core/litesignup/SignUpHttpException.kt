package com.garnevel.core.litesignup

import org.json.JSONObject

/** Non-2xx HTTP response. [serverMessage] is the backend's own message when present. */
class SignUpHttpException(
    val status: Int,
    val reason: String?,
    val serverMessage: String?,
    /** The error body as JSON, when there is one. */
    val payload: JSONObject? = null,
) : Exception("HTTP $status" + if (reason == null) "" else " $reason")
