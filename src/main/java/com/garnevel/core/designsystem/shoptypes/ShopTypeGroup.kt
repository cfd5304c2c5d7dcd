package com.garnevel.core.designsystem.shoptypes

/** Group: Food and/or Shop. A type can belong to several. */
enum class ShopTypeGroup {
  /**
   * Declaration order fixes ordinal and entries order; renaming changes name.
   */
  Food,
  Shop,
}
