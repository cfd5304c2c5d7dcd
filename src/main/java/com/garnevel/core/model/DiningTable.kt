/*
 * Holds one dining table's record; every field except diningTableId has a default, so an id alone
 * builds one.
 */
package com.garnevel.core.model

import java.util.UUID

data class DiningTable(
    val diningTableId: UUID,
    val storeId: UUID = EMPTY_UUID,
    val no: String = "",
    val location: String? = null,
    val seating: Int? = null,
    val canBeReserved: Boolean = false,
    val type: String? = null,
    val isDiscontinued: Boolean = false,
)
