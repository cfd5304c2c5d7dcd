package com.garnevel.core.model

import java.util.UUID

/** A station where kitchen orders are fulfilled. */
data class Kitchen(
    val kitchenId: UUID,
    val storeId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val kitchenType: String? = null,
    val isDiscontinued: Boolean = false,
    val printerDeviceId: UUID? = null,
)
