/*
 * Holds the move code from the service and the instant it expires.
 */
package com.garnevel.core.litemove

import java.time.Instant

data class MoveCode(
    val code: String,
    val expiresAt: Instant,
)
