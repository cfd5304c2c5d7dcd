/*
 * Describes one seating option; an option built from its ID alone is a Tag with an empty name,
 * sort order zero, no store and every flag false.
 */
package com.garnevel.core.model

import java.util.UUID

data class SeatingOption(
    val seatingOptionId: UUID,
    val storeId: UUID? = null,
    val kind: SeatingOptionKind = SeatingOptionKind.Tag,
    val name: String = "",
    val icon: String? = null,
    val description: String? = null,
    val sortOrder: Int = 0,
    val allowsQuantity: Boolean = false,
    val isAlert: Boolean = false,
    val isDiscontinued: Boolean = false,
)
