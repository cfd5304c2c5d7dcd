package com.garnevel.core.model

/** Target type for an upsell trigger. */
enum class UpsellTriggerType {
    Product,
    Category,
}
