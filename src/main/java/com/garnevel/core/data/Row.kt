/*
 * Holds one mirror-table row: its key, stored JSON and optional number.
 */
package com.garnevel.core.data

internal data class Row(val id: String, val json: String, val no: String?)
