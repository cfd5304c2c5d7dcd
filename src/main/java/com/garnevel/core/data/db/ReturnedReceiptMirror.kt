package com.garnevel.core.data.db

/**
 * ReceiptId, No and Timestamp may be null; Json is always present.
 */
data class ReturnedReceiptMirror(
  val ReturnedReceiptId: String,
  val Json: String,
  val ReceiptId: String?,
  val No: String?,
  val Timestamp: String?,
)
