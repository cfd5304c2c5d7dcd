/*
 * Holds a sales till id plus nullable status and till date strings.
 */
package com.garnevel.core.data.db

data class SelectForRetention(
    val salesTillId: String,
    val status: String?,
    val tillDate: String?,
)
