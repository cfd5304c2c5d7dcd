package com.garnevel.core.data.db

/**
 * Data class matching the PromotionMirror table schema.
 */
data class PromotionMirror(
  val PromotionId: String,
  val Json: String,
  val IsDiscontinued: Long,
)
