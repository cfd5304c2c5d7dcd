/*
 * Print time in milliseconds from the ledger's clock, plus its counter name.
 */
package com.garnevel.core.fnbui.onlineprint

data class PrintStamp(val atMillis: Long, val counter: String)
