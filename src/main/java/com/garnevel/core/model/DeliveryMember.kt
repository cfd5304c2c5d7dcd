/*
 * Holds a customer record for delivery orders; every field has a default, so an empty member has a
 * null customerId and no addresses.
 */
package com.garnevel.core.model

import java.util.UUID

data class DeliveryMember(
    val customerId: UUID? = null,
    val name: String = "",
    val phone: String = "",
    val isMember: Boolean = false,
    val orderCount: Int = 0,
    val isFirstOrder: Boolean = false,
    val addresses: List<DeliverySavedAddress> = emptyList(),
)
