package com.garnevel.feature.waiter.di

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.feature.waiter.data.SqliteSetupDbReader
import com.garnevel.feature.waiter.net.SetupDatabaseClient
import java.io.File
import java.util.UUID

/**
 * Downloads the store's setup database into the app's cache dir and loads it
 * through the container's setup database importer.
 *
 * Returns the number of products loaded. The downloaded file is deleted right
 * after import, whether or not the import succeeded. Download and import
 * failures are rethrown to the caller.
 */
internal suspend fun seedFromSetupDatabase(
    creds: DeviceCredentials,
    container: WaiterContainer,
    onProgress: (String) -> Unit,
    deviceId: UUID,
): Int {
    val client = SetupDatabaseClient(creds.baseUrl, creds.token, container.http)
    // Created before the try, so a failed creation leaves nothing to delete.
    val tmp = File.createTempFile("rx-setup", ".db", container.appContext.cacheDir)
    try {
        onProgress("Downloading menu...")
        client.download(deviceId, tmp)
        onProgress("Importing menu...")
        // use closes the reader before the finally block deletes its file.
        val result = SqliteSetupDbReader(tmp.absolutePath).use { reader ->
            container.setupDatabaseImporter.import(reader) { n -> onProgress("Importing menu... $n") }
        }
        return result.products
    } finally {
        // Failures are swallowed so a delete error never replaces a download or import exception,
        // or the returned count.
        runCatching { tmp.delete() }
    }
}
