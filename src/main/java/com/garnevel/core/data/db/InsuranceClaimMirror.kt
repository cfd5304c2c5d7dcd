/*
 * Holds one insurance claim as a JSON string, linked to a ticket through ticketId.
 */
package com.garnevel.core.data.db

/**
 * All four fields are non-null, and drained is typed Long.
 */
public data class InsuranceClaimMirror(
    public val insuranceClaimId: String,
    public val ticketId: String,
    public val json: String,
    public val drained: Long,
)
