/*
 * Immutable value that pairs a counter session id with its URL, code and expiry instant.
 */
package com.garnevel.core.stockops

import java.time.Instant
import java.util.UUID

data class CounterSessionInvitation(
    val sessionId: UUID,
    val counterUrl: String,
    val code: String,
    val expiresAt: Instant,
)
