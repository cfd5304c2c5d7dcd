package com.garnevel.feature.checkout

import com.garnevel.core.model.Ticket

/**
 * Dine-in "open orders by table".
 *
 * A table-bound held ticket is tagged `reference = "Table " + tableNo`,
 * so the occupied tables can be read from the held-ticket list.
 * A reference that does not start with the `Table ` prefix is never
 * read as a table.
 */
object TableOrders {

    /** The reference prefix that marks an open order as a dine-in table. */
    const val REF_PREFIX: String = "Table "

    /** Build the hold `reference` that binds a parked order to [tableNo]. */
    fun referenceFor(tableNo: String): String = REF_PREFIX + tableNo.trim()

    /**
     * The table a held-ticket `reference` is bound to, or null when it is
     * not a table reference or the table number is blank.
     */
    fun tableNoOf(reference: String?): String? {
        // The prefix match is case-sensitive and needs the trailing space, so "Table" or "table 5"
        // is not read as a table.
        if (reference == null || !reference.startsWith(REF_PREFIX)) return null
        // Trimming mirrors referenceFor, so "Table  12 " reads as "12" and a bare "Table " gives
        // null.
        return reference.removePrefix(REF_PREFIX).trim().ifBlank { null }
    }

    /**
     * Map each bound table to its held ticket.
     * The last hold wins if a table carries two open orders.
     */
    fun occupied(held: List<Ticket>): Map<String, Ticket> =
        held.mapNotNull { t -> tableNoOf(t.reference)?.let { it to t } }.toMap()
}
