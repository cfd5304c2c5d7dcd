package com.garnevel.shelf.queue

// DrainReport — what one pass over the queue did.
data class DrainReport(
    val confirmed: Int = 0,
    val rejected: Int = 0,
    val stillWaiting: Int = 0,
    val authExpired: Boolean = false
)
