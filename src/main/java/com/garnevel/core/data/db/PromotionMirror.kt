package com.garnevel.core.data.db

/**
 * Data class matching the PromotionMirror table schema.
 */
data class PromotionMirror(
  val promotionId: String,
  val json: String,
  val isDiscontinued: Long,
)
