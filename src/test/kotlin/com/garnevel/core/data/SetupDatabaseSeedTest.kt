package com.garnevel.core.data

import android.database.sqlite.SQLiteDatabase
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.sync.SetupDatabaseClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.io.File

/** The setup database a device downloads from the back office seeds its local mirror. */
@RunWith(RobolectricTestRunner::class)
class SetupDatabaseSeedTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    @Test
    fun downloadedSetupDatabaseFillsTheMirror() {
        // The grant supplies the base URL, API token and device id that the download needs.
        // runBlocking is used because provision suspends.
        val grant = runBlocking { ProvisioningClient().provision(backend.baseUrl, "CAF347") }
        val download = folder.newFile("setup.db")
        SetupDatabaseClient(grant.baseUrl, grant.apiToken).download(grant.deviceId, download)

        val db = openTestMirror().database
        val products = ProductStore(db)
        val employees = EmployeeStore(db)
        val importer = SetupDatabaseImporter(db, products, CustomerStore(db), employees, VarianceStore(db), AddOnStore(db), PricingStore(db))
        // use closes the read-only database once the import returns.
        FileSetupDbReader(download).use { importer.import(it) }

        // Every product still sold, and every member of staff, is now on the device.
        val sold = backend.state.table("Product").filterNot { it.path("IsDiscontinued").asBoolean() }.map { it.path("Name").asText() }
        // Comparing sets ignores order and any repeated names.
        assertEquals(sold.toSet(), products.all().map { it.name }.toSet())
        for (staff in backend.state.table("Employee")) {
            assertEquals(staff.path("Name").asText(), employees.findByPin(staff.path("Pin").asText())?.name)
        }
    }

    /** Reads a downloaded setup database the way the counter apps' readers do: `<Table>Id` and `Json` columns. */
    private class FileSetupDbReader(file: File) : SetupDbReader, AutoCloseable {
        private val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)

        /**
         * Returns the number of rows passed to consume. A table absent from the file yields 0 with
         * no callbacks. Column 0 is "<table>Id" and column 1 is "Json".
         */
        override fun read(table: String, consume: (id: String, dataJson: String) -> Unit): Int {
            if (!hasTable(table)) return 0
            var count = 0
            db.rawQuery("SELECT \"${table}Id\", \"Json\" FROM \"$table\"", null).use { c ->
                while (c.moveToNext()) {
                    consume(c.getString(0), c.getString(1))
                    count++
                }
            }
            return count
        }

        /**
         * The table name is bound as a query argument. The method returns true when sqlite_master
         * has at least one matching row.
         */
        override fun hasTable(table: String): Boolean =
            db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }

        override fun close() = db.close()
    }
}
