/*
 * Immutable value record for one wallet entry, tied to a balance and a customer.
 */
package com.garnevel.core.data.db

/**
 * needsDecision and drained are Long flags, not Booleans, and the entry body stays as raw json
 * text.
 */
data class PackageWalletEntryMirror(
    val packageWalletEntryId: String,
    val customerPackageBalanceId: String,
    val customerId: String,
    val kind: String,
    val occurredEpochMillis: Long,
    val needsDecision: Long,
    val json: String,
    val drained: Long,
)
