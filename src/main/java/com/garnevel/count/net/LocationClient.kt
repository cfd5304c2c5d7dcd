package com.garnevel.count.net

import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the store's saved count locations (GET `/api/locations`) for the session setup picker.
 * Throws on a transport or HTTP failure; the caller keeps what it had.
 */
class LocationClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /** The location names, in the order the server gives them; blank names are left out. */
    suspend fun list(): List<String> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$base/api/locations")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Locations unavailable (HTTP ${response.code})")
            val root = mapper.readTree(response.body?.string().orEmpty())
            // Accepts a bare array or `{ "value": [...] }`.
            val rows = if (root.isArray) root else root.path("value")
            rows.mapNotNull { row -> (row.get("Name") ?: row.get("name"))?.asText()?.takeIf { it.isNotBlank() } }
        }
    }
}
