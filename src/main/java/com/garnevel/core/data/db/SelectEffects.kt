package com.garnevel.core.data.db

/**
 * As a data class, equality compares both EffectId and State together.
 */
data class SelectEffects(
    val EffectId: String,
    val State: String,
)
