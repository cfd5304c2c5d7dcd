/*
 * Holds one reward option with its saving, available amount and a tie-breaking order used in
 * ranking.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.RewardOption
import java.math.BigDecimal

internal data class AllocationRanked(
    val option: RewardOption,
    val saving: BigDecimal,
    val available: BigDecimal,
    val order: Int
)
