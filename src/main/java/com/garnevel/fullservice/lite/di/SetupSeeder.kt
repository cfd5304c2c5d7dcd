/*
 * Seeds the device from a setup database. The database is downloaded into a temporary cache file,
 * imported, and its receipt layouts are saved to the printer settings. Progress text goes to the
 * caller's callback.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.fullservice.lite.data.SqliteSetupDbReader
import java.io.File
import java.util.UUID

class SetupSeeder(private val container: AppContainer) {

    suspend fun seedFromSetupDatabase(
        creds: DeviceCredentials,
        deviceId: UUID,
        onProgress: (String) -> Unit,
    ): Int {
        val client = SetupDatabaseClient(
            baseUrl = creds.baseUrl,
            token = creds.token,
            http = container.http,
        )
        // The temporary file is removed in the finally block whether the download or the import
        // succeeds or throws.
        val tmp = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        try {
            onProgress(container.setupText.getting())
            client.download(deviceId, tmp)
            onProgress(container.setupText.getting())
            val products = SqliteSetupDbReader(tmp.absolutePath).use { reader ->
                val summary = container.setupDatabaseImporter.import(reader) { detail ->
                    onProgress(container.setupText.getting(detail))
                }
                // Store the receipt layouts shipped in the setup database with the printer settings.
                val layouts = mutableListOf<String>()
                // Collects the layout JSON of each ReceiptDesign row in the order it is read.
                reader.read("ReceiptDesign") { _, layoutJson -> layouts += layoutJson }
                container.printerSettings.saveReceiptDesigns(layouts)
                summary.products
            }
            return products
        } finally {
            // Any exception from delete is swallowed, so it cannot replace an error already thrown
            // by the download or the import.
            runCatching { tmp.delete() }
        }
    }
}
