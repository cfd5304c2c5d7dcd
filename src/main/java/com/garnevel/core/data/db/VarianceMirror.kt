/*
 * Holds one VarianceMirror row with optional name and sort order.
 */
package com.garnevel.core.data.db

data class VarianceMirror(
  val varianceId: String,
  val json: String,
  val name: String?,
  val sortOrder: Long?,
)
