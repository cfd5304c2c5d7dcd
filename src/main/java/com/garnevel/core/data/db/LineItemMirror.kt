/*
 * Row pairing a line item id and its JSON with optional ticket and receipt ids.
 */
package com.garnevel.core.data.db

public data class LineItemMirror(
  public val lineItemId: String,
  public val json: String,
  public val ticketId: String?,
  public val receiptId: String?,
)
