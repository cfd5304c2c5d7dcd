/*
 * Renumbers a till and the records tied to it when its stored number and a canonical number differ
 * only in the integer after the last dash. apply runs reconcile inside one database transaction.
 * reconcile reads the till, its tickets and its receipts from the mirror tables through rows,
 * builds rewritten JSON and No values with json and rebased, and writes them back through update.
 * It returns false and writes nothing when the till is absent, has no number, or the two numbers
 * do not have that shape.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

object TillNumberReconciliation {
    fun apply(
        db: GarneVelDatabase,
        driver: SqlDriver,
        tillId: UUID,
        canonicalNo: String,
    ): Boolean = db.transactionWithResult { reconcile(tillId, canonicalNo, driver) }

    /**
     * Reads columns 0 to 2 of every result row; a null id or JSON becomes an empty string, while
     * No stays nullable.
     */
    private fun rows(driver: SqlDriver, sql: String, param: String): List<Row> =
        driver.executeQuery(null, sql, { cursor ->
            val rows = mutableListOf<Row>()
            while (cursor.next().value) {
                rows +=
                    Row(
                        cursor.getString(0).orEmpty(),
                        cursor.getString(1).orEmpty(),
                        cursor.getString(2),
                    )
            }
            QueryResult.Value(rows)
        }, 1, { bindString(0, param) }).value

    private fun reconcile(uuid: UUID, canonicalNo: String, driver: SqlDriver): Boolean {
        val id = uuid.toString()
        val till =
            rows(driver, "SELECT SalesTillId, Json, No FROM TillMirror WHERE SalesTillId = ?", id)
                .singleOrNull() ?: return false
        val oldNo = till.no ?: return false
        // Example: "A-3" to "A-7" passes, since both have "A" before the last dash and integer
        // suffixes. "A-3" to "B-7" fails, as does "A-3" to "A-x", and equal numbers also return
        // false.
        val sameDayFolio =
            oldNo != canonicalNo &&
                oldNo.substringBeforeLast('-', "") == canonicalNo.substringBeforeLast('-', "") &&
                oldNo.substringAfterLast('-').toIntOrNull() != null &&
                canonicalNo.substringAfterLast('-').toIntOrNull() != null
        if (!sameDayFolio) return false
        val tickets =
            rows(driver, "SELECT TicketId, Json, No FROM TicketMirror WHERE TillId = ?", id)
        // LIKE only narrows the candidates; the parsed TillId must then equal the id, ignoring
        // case.
        val receipts =
            rows(driver, "SELECT ReceiptId, Json, No FROM ReceiptMirror WHERE Json LIKE ?", "%${id}%")
                .filter {
                    JsonCodec.mapper.readTree(it.json).path("TillId").asText().equals(
                        id,
                        ignoreCase = true,
                    )
                }
        // All JSON is rebuilt before the first UPDATE, so a parse or cast failure throws before
        // anything is written.
        val tillRow = json(canonicalNo, oldNo, till, true)
        val ticketRows = tickets.map { it to json(canonicalNo, oldNo, it, false) }
        val receiptRows = receipts.map { it to json(canonicalNo, oldNo, it, false) }
        update(driver, "TillMirror", "SalesTillId", till.id, tillRow)
        ticketRows.forEach { (row, value) ->
            update(driver, "TicketMirror", "TicketId", row.id, value)
        }
        receiptRows.forEach { (row, value) ->
            update(driver, "ReceiptMirror", "ReceiptId", row.id, value)
        }
        return true
    }

    private fun rebased(oldNo: String, nextNo: String, value: String?): String? =
        when {
            value == null -> null
            // Only values that extend oldNo with a dash move: "A-3-2" becomes "A-7-2", while "A-3"
            // itself stays.
            value.startsWith("$oldNo-") -> nextNo + value.removePrefix(oldNo)
            else -> value
        }

    private fun json(canonicalNo: String, oldNo: String, row: Row, isTill: Boolean): Pair<String, String?> {
        val node = JsonCodec.mapper.readTree(row.json) as ObjectNode
        val no = if (isTill) canonicalNo else rebased(oldNo, canonicalNo, row.no)
        // A null child number leaves the JSON No field untouched and writes NULL to the column.
        if (no != null) node.put("No", no)
        if (!isTill) node.put("TillNo", canonicalNo)
        return JsonCodec.mapper.writeValueAsString(node) to no
    }

    private fun update(driver: SqlDriver, table: String, column: String, id: String, value: Pair<String, String?>) {
        driver.execute(
            null,
            "UPDATE $table SET Json = ?, No = ? WHERE $column = ?",
            3,
        ) {
            bindString(0, value.first)
            bindString(1, value.second)
            bindString(2, id)
        }
    }
}
