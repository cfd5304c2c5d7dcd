package stubs.backend

// Stand-in for the back office's setup-database export: the SQLite file a device downloads from
// /api/pos-devices/{id}/setup-database. One table per entity, named after it, with a
// `<Table>Id` column and a `Json` column holding the row in the wire shape — the layout the
// counters' SqliteSetupDbReader classes read. Written with sqlite-jdbc so the standalone start
// can build it as well as a Robolectric run.

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.sql.DriverManager
import java.util.UUID

object SetupDatabase {

    /** Server-side fields of a device row that never leave the back office. */
    private val DEVICE_ONLY_FIELDS = listOf("TerminalMode")

    /** Builds the setup database for [deviceId] from [state] and returns its bytes. */
    fun build(state: BackendState, deviceId: UUID): ByteArray {
        val storeId = state.storeIdOf(deviceId)?.toString()
        val tables = LinkedHashMap<String, List<ObjectNode>>()
        for ((table, rows) in state.entities) {
            // Rows tied to another store stay out; rows without a store belong to every store.
            // A setting with a PosDeviceId is held for that counter alone.
            tables[table] = rows.filter { row ->
                val owner = row.path("StoreId").asText("")
                val counter = if (table == "Setting") row.path("PosDeviceId").asText("") else ""
                (owner.isBlank() || owner.equals(storeId, ignoreCase = true)) &&
                    (counter.isBlank() || counter.equals(deviceId.toString(), ignoreCase = true))
            }
        }
        tables["PosDevice"] = state.devices.values
            .filter { it.path("StoreId").asText("").equals(storeId, ignoreCase = true) }
            .map { d -> d.deepCopy().also { copy -> copy.remove(DEVICE_ONLY_FIELDS) } }

        val file = File.createTempFile("setup-database", ".db")
        try {
            Class.forName("org.sqlite.JDBC")
            DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { c ->
                c.autoCommit = false
                for ((table, rows) in tables) {
                    c.createStatement().use { it.execute("CREATE TABLE \"$table\" (\"${table}Id\" TEXT PRIMARY KEY, \"Json\" TEXT NOT NULL)") }
                    c.prepareStatement("INSERT INTO \"$table\" (\"${table}Id\", \"Json\") VALUES (?, ?)").use { insert ->
                        for (row in rows) {
                            insert.setString(1, row.path("${table}Id").asText())
                            insert.setString(2, state.mapper.writeValueAsString(row))
                            insert.addBatch()
                        }
                        insert.executeBatch()
                    }
                }
                c.commit()
            }
            return file.readBytes()
        } finally {
            file.delete()
        }
    }
}
