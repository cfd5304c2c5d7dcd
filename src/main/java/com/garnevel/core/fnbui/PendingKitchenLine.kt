package com.garnevel.core.fnbui

/** Pending line awaiting kitchen routing. */
data class PendingKitchenLine(
    val kitchenType: String?,
    val sentToKitchen: Boolean,
)
