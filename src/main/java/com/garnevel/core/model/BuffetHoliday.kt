/*
 * Holds one named holiday date for a store as an immutable value.
 */
package com.garnevel.core.model

import java.time.LocalDate
import java.util.UUID

data class BuffetHoliday(
    val buffetHolidayId: UUID,
    val storeId: UUID = EMPTY_UUID,
    val name: String = "",
    val date: LocalDate
)
