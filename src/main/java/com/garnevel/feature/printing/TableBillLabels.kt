/*
 * Holds the printable captions for a table bill, each of which can be overridden, and defaults to
 * English text apart from the takeaway caption.
 */
package com.garnevel.feature.printing

data class TableBillLabels(
    val bill: String = "BILL",
    val table: String = "Table",
    val server: String = "Server",
    val plate: String = "PLATE",
    val shared: String = "SHARED",
    val subtotal: String = "SUBTOTAL",
    val footer: String = "Final amount calculated at the counter",
    val payAtCounter: String = "Please pay at the counter",
    val takeaway: String = "BUNGKUS",
    val order: String = "ORDER",
)
