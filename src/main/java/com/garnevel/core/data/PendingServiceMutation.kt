package com.garnevel.core.data

/**
 * A locally-persisted mutation not yet pushed, together with the version it
 * targets.
 *
 * @param value   the mutated value.
 * @param version the version the mutation is expected to apply to.
 */
data class PendingServiceMutation<T>(
    val value: T,
    val version: Long,
)
