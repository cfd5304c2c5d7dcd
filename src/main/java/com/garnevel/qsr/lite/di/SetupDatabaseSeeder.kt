/*
 * Seeds the device from its setup database: downloads it to a cache-dir temp file, imports it
 * while reporting progress, saves its receipt designs, and returns the import's product count.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.qsr.lite.data.SqliteSetupDbReader

import java.io.File
import java.util.UUID

/**
 * Downloads the device's setup database, imports it, and stores
 * its receipt designs. Returns the imported product count.
 */
class SetupDatabaseSeeder(
    private val creds: DeviceCredentials,
    private val container: AppContainer,
    private val onProgress: (String) -> Unit,
    private val deviceId: UUID,
) {
    suspend fun seed(): Int {
        val client = SetupDatabaseClient(creds.baseUrl, creds.token, container.http)
        val dest = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        try {
            onProgress(container.setupText.getting())
            client.download(deviceId, dest)
            onProgress(container.setupText.getting())
            // use closes the reader before the finally block deletes the temp file.
            val summary = SqliteSetupDbReader(dest.absolutePath).use { setupDb ->
                val result = container.setupDatabaseImporter.import(
                    setupDb,
                ) { detail ->
                    onProgress(container.setupText.getting(detail))
                }

                val designs = mutableListOf<String>()
                // Each ReceiptDesign value is appended in read order; the first lambda argument is
                // ignored.
                setupDb.read("ReceiptDesign") { _, design ->
                    designs += design
                }
                container.printerSettings.saveReceiptDesigns(designs)
                result
            }
            return summary.products
        } finally {
            // Any exception from delete is swallowed so it cannot replace the seed's result or its
            // own exception.
            runCatching {
                dest.delete()
            }
        }
    }
}
