package com.garnevel.core.sync

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class SetupDatabaseClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
    /** Whole-download deadline in milliseconds. 0 (default) = unbounded; a positive
     *  value only shortens the client's own call timeout. */
    private val callTimeoutMillis: Long = 0L,
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * Streams the pushed SQLite setup image to [dest] and returns the number of bytes
     * copied (see [callTimeoutMillis] for the deadline).
     */
    @Throws(IOException::class)
    fun download(deviceId: UUID, dest: File): Long {
        val request = Request.Builder()
            .url("$base/api/pos-devices/$deviceId/setup-database")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/x-sqlite3")
            .get()
        val call = http.newCall(request.build())
        // A per-call deadline only shortens the client-level
        // timeout — never weakens it.
        val callTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(callTimeoutMillis)
        // With a 30 000 ms client timeout, 10 000 ms applies and 60 000 ms leaves 30 s; a client
        // timeout of 0 means none, so any positive value applies.
        if (callTimeoutNanos > 0 &&
            (call.timeout().timeoutNanos() == 0L || callTimeoutNanos < call.timeout().timeoutNanos())
        ) {
            call.timeout().timeout(callTimeoutNanos, TimeUnit.NANOSECONDS)
        }
        call.execute().use { response ->
            check(response.isSuccessful) { "Setup-database download failed: HTTP ${response.code}" }
            val body = response.body ?: error("Setup-database download returned no body")
            // dest is truncated before copying, and both streams close on return.
            body.byteStream().use { input -> dest.outputStream().use { output -> return input.copyTo(output) } }
        }
    }
}
