package com.garnevel.service.lite.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.service.lite.data.SqliteSetupDbReader
import java.io.File
import java.util.UUID

/**
 * Downloads the setup database for this device, imports it and saves its
 * receipt designs. Returns the number of imported products.
 */
internal class SetupDatabaseSeeder(
    private val creds: DeviceCredentials,
    private val container: AppContainer,
    private val onProgress: (String) -> Unit,
    private val deviceId: UUID,
) {
    suspend operator fun invoke(): Int {
        val client = SetupDatabaseClient(
            baseUrl = creds.baseUrl,
            token = creds.token,
            http = container.http,
        )
        // Download to a temp file under cacheDir; it is deleted afterwards.
        val tmpFile = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        try {
            onProgress(container.setupText.getting())
            client.download(deviceId, tmpFile)
            onProgress(container.setupText.getting())
            // The return inside use closes the reader first, so the finally deletes a file that is
            // no longer open.
            SqliteSetupDbReader(tmpFile.absolutePath).use { reader ->
                val summary = container.setupDatabaseImporter.import(reader) { phase ->
                    onProgress(container.setupText.getting(phase))
                }
                // Save receipt designs to the printer settings.
                val designs = buildList {
                    // Designs are read after the import, while the reader is still open; keys are
                    // dropped and values kept in read order.
                    reader.read("ReceiptDesign") { _, value -> add(value) }
                }
                // Runs even when the database has no design rows, passing an empty list.
                container.printerSettings.saveReceiptDesigns(designs)
                return summary.products
            }
        } finally {
            // Delete failures are swallowed so they never hide the returned count or an earlier
            // exception.
            runCatching { tmpFile.delete() }
        }
    }
}
