package com.garnevel.core.model

/**
 * A single configurable slot in a bundle product: pick between [minQuantity] and
 * [maxQuantity] items from [options].
 */
data class BundleSlot(
    val name: String = "",
    val sortOrder: Int = 0,
    val minQuantity: Int = 1,
    val maxQuantity: Int = 1,
    val isRequired: Boolean = true,
    val options: List<BundleSlotOption> = emptyList()
)
