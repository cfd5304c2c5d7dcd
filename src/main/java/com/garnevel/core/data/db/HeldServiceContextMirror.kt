/*
 * Pairs a parked ticket id with its stored payload string; both are required.
 */
package com.garnevel.core.data.db

public data class HeldServiceContextMirror(
    public val parkedTicketId: String,
    public val payload: String,
)
