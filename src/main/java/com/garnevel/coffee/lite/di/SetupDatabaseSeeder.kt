package com.garnevel.coffee.lite.di

import com.garnevel.coffee.lite.data.SqliteSetupDbReader
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.sync.SetupDatabaseClient
import java.io.File
import java.util.UUID

// Downloads the setup database, imports it and returns the imported product
// count. The temporary download is always deleted afterwards.
internal class SetupDatabaseSeeder(private val container: AppContainer) {
    suspend fun seedFromSetupDatabase(
        creds: DeviceCredentials,
        deviceId: UUID,
        onProgress: (String) -> Unit,
    ): Int {
        val client = SetupDatabaseClient(creds.baseUrl, creds.token, container.http)
        // Created before the try, so if creation fails there is nothing for the finally block to
        // delete.
        val temp = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
        return try {
            onProgress(container.setupText.getting())
            client.download(deviceId, temp)
            // Same message as before the download, shown again as the import starts.
            onProgress(container.setupText.getting())
            // use closes the reader before the finally block deletes the file.
            SqliteSetupDbReader(temp.absolutePath).use { reader ->
                val summary = container.setupDatabaseImporter
                    .import(reader) { stage -> onProgress(container.setupText.getting(stage)) }
                // Save the setup database's ReceiptDesign rows in the printer settings.
                val jsonList = buildList { reader.read("ReceiptDesign") { _, json -> add(json) } }
                // Designs are saved only if the import did not throw.
                container.printerSettings.saveReceiptDesigns(jsonList)
                summary.products
            }
        } finally {
            // runCatching keeps a failed delete from replacing the result or the original
            // exception.
            runCatching { temp.delete() }
        }
    }
}
