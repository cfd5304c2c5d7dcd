package com.garnevel.feature.waiter.net

import java.io.File
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams the SQLite setup bundle from `GET
 * /api/pos-devices/{deviceId}/setup-database` to a file (`Accept:
 * application/x-sqlite3`).
 *
 * The body is streamed directly into a [File] via okhttp's `body.byteStream()` +
 * `copyTo`, so the DB is never materialized in memory.
 */
class SetupDatabaseClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * Downloads the SQLite setup bundle into [dest], streaming the
     * response body straight to the file with [kotlin.io.copyTo]. Returns
     * the number of bytes written.
     *
     * Throws [IllegalStateException] on a non-2xx response and if the
     * response carries no body.
     */
    fun download(deviceId: UUID, dest: File): Long {
        val url = "$base/api/pos-devices/$deviceId/setup-database"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/x-sqlite3")
            .get()
        val call = http.newCall(request.build())

        // use closes the response even when the status check throws; the block's value is copyTo's
        // byte count, which download returns.
        return call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "Setup-database download failed: HTTP ${response.code}",
                )
            }
            // A success status alone does not guarantee a body, so a missing one fails.
            val body = response.body ?: throw IllegalStateException(
                "Setup-database download returned no body",
            )
            // byteStream() gives a streaming source — copyTo buffers it into
            // the file without ever holding the whole DB on the heap.
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
