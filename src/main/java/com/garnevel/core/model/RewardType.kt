package com.garnevel.core.model

/** Type of a [RewardOption]: how the reward is valued. */
enum class RewardType {
    Free,
    Percentage,
    /**
     * This is the default rewardType when a RewardOption names none.
     */
    FixedValue,
}
