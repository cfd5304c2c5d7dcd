/*
 * Downloads this device's setup database into a temporary cache file, imports it, and saves its
 * receipt designs to the printer settings. The importer reports progress counts along the way. The
 * temporary file is deleted on success and on failure.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import com.garnevel.mixedrice.lite.data.SqliteSetupDbReader

import java.io.File
import java.util.UUID

/**
 * Downloads this device's setup database to a temporary file and imports it.
 * Returns the imported product count.
 */
internal class SeedFromSetupDatabase(
    private val credentials: DeviceCredentials,
    private val container: AppContainer,
    private val onProgress: (String) -> Unit,
    private val deviceId: UUID,
) {
    suspend fun seed(): Int {
        val client = SetupDatabaseClient(credentials.baseUrl, credentials.token, container.http)
        // createTempFile adds a unique part to the name, so repeated seeds do not overwrite each
        // other's files.
        val dbFile = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        try {
            onProgress(container.setupText.getting())
            client.download(deviceId, dbFile)
            onProgress(container.setupText.getting())
            // use closes the reader before the finally block deletes the file it reads.
            return SqliteSetupDbReader(dbFile.absolutePath).use { reader ->
                val summary = container.setupDatabaseImporter.import(reader) { count ->
                    onProgress(container.setupText.getting(count))
                }
                // Collect the receipt designs and save them to the printer settings.
                val designs = mutableListOf<String>()
                // Only each row's raw text is kept; the first callback argument is ignored.
                reader.read("ReceiptDesign") { _, raw -> designs.add(raw) }
                container.printerSettings.saveReceiptDesigns(designs)
                summary.products
            }
        } finally {
            // runCatching means a failed delete cannot replace the returned count or the error
            // being thrown.
            runCatching { dbFile.delete() }
        }
    }
}
