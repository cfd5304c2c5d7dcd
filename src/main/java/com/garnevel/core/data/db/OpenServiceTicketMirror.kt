package com.garnevel.core.data.db

/**
 * Position and IsActive are SQLite integers. LinesJson and Context are non-null strings.
 */
public data class OpenServiceTicketMirror(
  public val TransactionId: String,
  public val Position: Long,
  public val IsActive: Long,
  public val LinesJson: String,
  public val Context: String,
)
