package com.garnevel.core.appupdate

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams the APK to [dest] on [Dispatchers.IO], reporting whole-percent progress through
 * [onProgress]. When [expectedSha256] is provided, the bytes are SHA-256'd **as they are
 * written** (no second pass over the file) and the download is verified; a mismatch deletes
 * the file and throws.
 *
 * Intermediate progress is only emitted when the server supplies a `Content-Length`; on a
 * chunked response [onProgress] is only called once, with 100, when the download ends.
 */
class UpdateDownloader(private val http: OkHttpClient) {

    suspend fun download(
        url: String,
        dest: File,
        expectedSha256: String?,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("download HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty body")
            val total = body.contentLength() // -1 when unknown
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        digest.update(buf, 0, n)
                        written += n
                        if (total > 0) {
                            val pct = (written * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                    if (lastPct != 100) onProgress(100)
                }
            }
            if (expectedSha256 != null) {
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    dest.delete()
                    throw IOException("sha-256 mismatch")
                }
            }
            dest
        }
    }
}
