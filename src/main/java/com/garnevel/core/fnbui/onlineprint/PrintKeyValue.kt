/*
 * Key-value store that the print ledger and the auto-print settings read at construction and write
 * through on every change.
 */
package com.garnevel.core.fnbui.onlineprint

interface PrintKeyValue {
    fun getStringSet(key: String): Set<String>
    fun putStringSet(key: String, value: Set<String>)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
