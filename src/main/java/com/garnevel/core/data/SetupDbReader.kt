/*
 * Source of table rows, each handed to a callback as an id plus JSON text.
 */
package com.garnevel.core.data

interface SetupDbReader {
    fun read(table: String, consume: (id: String, dataJson: String) -> Unit): Int
    fun hasTable(table: String): Boolean = false
}
