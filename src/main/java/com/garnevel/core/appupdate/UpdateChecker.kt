/*
 * Fetches a version manifest over HTTP on the IO dispatcher, skipping caches, and compares the
 * installed version code against it. A 404 counts as up to date only when that is enabled. Any
 * other failed response, or a missing body, throws an exception that names the host. The response
 * is closed by `use`.
 */
package com.garnevel.core.appupdate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateChecker(
    private val http: OkHttpClient,
    val manifestUrl: String,
    private val missingManifestIsUpToDate: Boolean = false,
) {
    suspend fun check(installedVersionCode: Int): UpdateStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(manifestUrl)
            .header("Cache-Control", "no-cache")
            .build()
        val host = updateHostOf(manifestUrl)
        http.newCall(request).execute().use { response ->
            if (response.code == 404 && missingManifestIsUpToDate) {
                return@withContext UpdateStatus.UpToDate
            }
            if (!response.isSuccessful) {
                throw UpdateHttpException(response.code, host)
            }
            val body = response.body?.string() ?: throw EmptyUpdateManifestException(host)
            val manifest = UpdateManifestParser.parse(body)
            when {
                // With `versionCode` 50 and `minSupported` 40, installed 50 gives `UpToDate`, 39
                // gives `Required` and 45 gives `Optional`. The up-to-date test runs first, so an
                // installed build at or above `versionCode` is never `Required`.
                installedVersionCode >= manifest.versionCode -> UpdateStatus.UpToDate
                installedVersionCode < manifest.minSupported -> UpdateStatus.Required(manifest)
                else -> UpdateStatus.Optional(manifest)
            }
        }
    }
}
