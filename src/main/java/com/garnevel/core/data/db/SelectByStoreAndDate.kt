/*
 * Pairs a JSON string with its sync status and direction; timestamp and error may be null.
 */
package com.garnevel.core.data.db

data class SelectByStoreAndDate(
  val json: String,
  val syncStatus: String,
  val lastSyncDirection: String,
  val drainedTimestamp: String?,
  val lastSyncError: String?
)
