package com.garnevel.core.model

// Falls back to a single option built from the legacy reward fields when no explicit options are set.
fun PromotionRule.effectiveRewardOptions(): List<RewardOption> {
    if (rewardOptions.isNotEmpty()) return rewardOptions
    val pid = rewardProductId ?: return emptyList()
    // EMPTY_UUID counts as unset, like null, so an empty list is returned instead of an option.
    if (pid == EMPTY_UUID) return emptyList()
    return listOf(
        RewardOption(
            productId = pid,
            rewardType = rewardType,
            percentage = rewardPercentage,
            value = rewardFixedValue
        )
    )
}
