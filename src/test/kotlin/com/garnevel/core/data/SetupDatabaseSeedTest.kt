package com.garnevel.core.data

import android.database.sqlite.SQLiteDatabase
import com.garnevel.core.model.Customer
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Product
import com.garnevel.core.sync.LoopbackServer
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.core.wire.JsonCodec
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigDecimal
import java.util.UUID

/** The setup database a device downloads seeds its local mirror. */
@RunWith(RobolectricTestRunner::class)
class SetupDatabaseSeedTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun downloadedSetupDatabaseFillsTheMirror() {
        val deviceId = UUID.randomUUID()
        val latte = Product(UUID.randomUUID(), name = "Iced Latte", code = "LAT", selling = BigDecimal("9.90"))
        val scone = Product(UUID.randomUUID(), name = "Butter Scone", code = "SCN", selling = BigDecimal("4.50"))
        val member = Customer(customerId = UUID.randomUUID(), name = "Mei Ling", telephone = "012-345 6789")
        val cashier = Employee(UUID.randomUUID(), name = "Aina", pin = "2468")
        val image = setupDatabase(
            "Product" to listOf(latte.productId to JsonCodec.encodeProduct(latte), scone.productId to JsonCodec.encodeProduct(scone)),
            "Customer" to listOf(member.customerId to JsonCodec.encodeCustomer(member)),
            "Employee" to listOf(cashier.employeeId to JsonCodec.encodeEmployee(cashier)),
        )
        LoopbackServer { LoopbackServer.Reply(200, "application/x-sqlite3", image.readBytes()) }.use { backend ->
            val download = folder.newFile("setup.db")
            SetupDatabaseClient(backend.baseUrl, "device-token").download(deviceId, download)
            assertEquals("/api/pos-devices/$deviceId/setup-database", backend.requests.single().pathAndQuery)

            val db = openTestMirror().database
            val products = ProductStore(db)
            val customers = CustomerStore(db)
            val employees = EmployeeStore(db)
            val importer = SetupDatabaseImporter(db, products, customers, employees, VarianceStore(db), AddOnStore(db), PricingStore(db))
            val summary = FileSetupDbReader(download).use { importer.import(it) }

            assertEquals(listOf(2, 1, 1), listOf(summary.products, summary.customers, summary.employees))
            assertEquals(setOf("Iced Latte", "Butter Scone"), products.all().map { it.name }.toSet())
            assertEquals(member.customerId, customers.byTelephone("0123456789")?.customerId)
            assertEquals(cashier.employeeId, employees.findByPin("2468")?.employeeId)
        }
    }

    /** A setup database file: each table holds `<Table>Id` and `Json` columns. */
    private fun setupDatabase(vararg tables: Pair<String, List<Pair<UUID, String>>>): File {
        val file = folder.newFile("image.db").also { it.delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            for ((table, rows) in tables) {
                db.execSQL("CREATE TABLE \"$table\" (\"${table}Id\" TEXT PRIMARY KEY, \"Json\" TEXT)")
                rows.forEach { (id, json) -> db.execSQL("INSERT INTO \"$table\" VALUES (?, ?)", arrayOf(id.toString(), json)) }
            }
        }
        return file
    }

    /** Reads a downloaded setup database the way the counter apps' readers do. */
    private class FileSetupDbReader(file: File) : SetupDbReader, AutoCloseable {
        private val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)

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

        override fun hasTable(table: String): Boolean =
            db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }

        override fun close() = db.close()
    }
}
