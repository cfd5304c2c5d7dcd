package com.garnevel.core.data.db

/**
 * TicketId and ReceiptId are nullable, so either link may be absent.
 */
public data class LineItemMirror(
  public val LineItemId: String,
  public val Json: String,
  public val TicketId: String?,
  public val ReceiptId: String?,
)
