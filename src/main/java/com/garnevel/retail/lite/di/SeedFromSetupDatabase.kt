package com.garnevel.retail.lite.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.retail.lite.data.SqliteSetupDbReader
import java.io.File
import java.util.UUID

/**
 * Downloads the setup database into a temporary file, imports it, saves the
 * receipt designs it carries and returns the number of imported products.
 * The temporary file is always deleted afterwards.
 */
internal class SeedFromSetupDatabase(
    private val creds: DeviceCredentials,
    private val container: AppContainer,
    private val onProgress: (String) -> Unit,
    private val deviceId: UUID,
) {
    suspend fun run(): Int {
        val client = SetupDatabaseClient(
            creds.baseUrl,
            creds.token,
            container.http,
        )
        // Created before the try, so if creation throws there is no file to delete. The cache
        // directory keeps the file inside app storage.
        val tempDb = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        try {
            onProgress(container.setupText.getting())
            client.download(deviceId, tempDb)
            onProgress(container.setupText.getting())
            // `use` closes the reader before the finally block deletes the file.
            SqliteSetupDbReader(tempDb.absolutePath).use { db ->
                val summary = container.setupDatabaseImporter.`import`(db) {
                    onProgress(container.setupText.getting(it))
                }
                val designs = mutableListOf<String>()
                // Gathers every ReceiptDesign row's data in the order the reader returns them.
                db.read("ReceiptDesign") { _, data -> designs += data }
                container.printerSettings.saveReceiptDesigns(designs)
                return summary.products
            }
        } finally {
            // runCatching keeps a failed delete from hiding the returned count or the original
            // exception.
            runCatching { tempDb.delete() }
        }
    }
}
