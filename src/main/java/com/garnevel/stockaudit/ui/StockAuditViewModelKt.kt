/*
 * Top-level constants for a category label and two idle-related values.
 */
package com.garnevel.stockaudit.ui

internal const val AllCategories = "All categories"

const val IDLE_PROMPT_SECONDS = 30

const val IdleLockMinutes = 15
