/*
 * Wraps one nullable MAX column; SQL MAX yields null over zero rows.
 */
package com.garnevel.core.data.db

public data class MaxNoForPrefix(
  public val MAX: String?,
)
