package com.garnevel.core.data.db

/**
 * Name and SortOrder may be NULL in storage, unlike VarianceId and Json.
 */
data class VarianceMirror(
  val VarianceId: String,
  val Json: String,
  val Name: String?,
  val SortOrder: Long?,
)
