/*
 * Holds one mirrored return policy row: its id and the stored JSON text.
 */
package com.garnevel.core.data.db

public data class ReturnPolicyMirror(
  public val returnPolicyId: String,
  public val json: String,
)
