/*
 * Holds one buffet holiday by id, with its date and store id as strings plus a JSON payload.
 */
package com.garnevel.core.data.db

data class BuffetHolidayMirror(
    val buffetHolidayId: String,
    val holidayDate: String,
    val storeId: String,
    val json: String,
)
