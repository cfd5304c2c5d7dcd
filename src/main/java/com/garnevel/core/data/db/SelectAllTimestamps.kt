/*
 * Maps a table session id to a timestamp string that may be null.
 */
package com.garnevel.core.data.db

data class SelectAllTimestamps (
    val tableSessionId: String,
    val timestamp: String?
)
