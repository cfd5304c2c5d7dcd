package com.garnevel.core.data.db

/**
 * One AddOnMirror row; Code is the only nullable column.
 */
data class AddOnMirror (
  val AddOnId: String,
  val Json: String,
  val Code: String?
)
