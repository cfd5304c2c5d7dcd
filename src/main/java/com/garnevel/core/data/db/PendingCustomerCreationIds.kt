/*
 * Wraps one nullable entity id.
 */
package com.garnevel.core.data.db

data class PendingCustomerCreationIds(
    val entityId: String?,
)
