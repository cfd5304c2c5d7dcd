/*
 * Open service ticket row: transaction id, position, active flag, lines JSON, context.
 */
package com.garnevel.core.data.db

public data class OpenServiceTicketMirror(
  public val transactionId: String,
  public val position: Long,
  public val isActive: Long,
  public val linesJson: String,
  public val context: String,
)
