/*
 * Holds a JSON string and its sync fields; only drainedTimestamp and lastSyncError accept null.
 */
package com.garnevel.core.data.db

data class SelectClosed(
  val json: String,
  val syncStatus: String,
  val lastSyncDirection: String,
  val drainedTimestamp: String?,
  val lastSyncError: String?
)
