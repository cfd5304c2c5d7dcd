package com.garnevel.core.designsystem.shoptypes

/**
 * Shop type.
 * @param id Type id.
 * @param groups Which group(s) this type belongs to (Food and/or Shop).
 * @param label Display label resource, or null.
 * @param icon Icon resource for this type.
 */
data class ShopType(
  val id: String,
  val groups: Set<ShopTypeGroup>,
  val label: Int?,
  val icon: Int,
)
