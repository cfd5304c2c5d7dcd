package com.garnevel.stockaudit.ui

/** Screens of the stock audit flow. */
enum class AuditDestination {
  /**
   * Reordering these entries changes their ordinals and any code that relies on them.
   */
  Pin,
  Start,
  Worklist,
  Review,
  Posted,
}
