package com.garnevel.core.data.db

/**
 * Equality and hashCode cover all five fields, comparing Json as raw text.
 */
data class SelectByStoreAndDate(
  val Json: String,
  val SyncStatus: String,
  val LastSyncDirection: String,
  val DrainedTimestamp: String?,
  val LastSyncError: String?
)
