package com.garnevel.core.fnbui

/**
 * A non-2xx response from the server. Carries [status] so callers can branch on the HTTP code rather than on the
 * message; a blank [detail] falls back to "HTTP <status>" as the message.
 */
class OnlineRequestException(val status: Int, detail: String) :
    IllegalStateException(if (detail.isBlank()) "HTTP $status" else detail)
