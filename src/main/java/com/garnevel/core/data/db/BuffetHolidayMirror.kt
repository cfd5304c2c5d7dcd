package com.garnevel.core.data.db

/**
 * HolidayDate is kept as text, and every field is non-null.
 */
data class BuffetHolidayMirror(
    val BuffetHolidayId: String,
    val HolidayDate: String,
    val StoreId: String,
    val Json: String,
)
