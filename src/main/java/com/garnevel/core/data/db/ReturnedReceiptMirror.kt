/*
 * Row shape of ReturnedReceiptMirror: stored JSON plus nullable lookup columns.
 */
package com.garnevel.core.data.db

data class ReturnedReceiptMirror(
  val returnedReceiptId: String,
  val json: String,
  val receiptId: String?,
  val no: String?,
  val timestamp: String?,
)
