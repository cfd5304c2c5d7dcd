package com.garnevel.core.posui.receipts

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads [AppOrderReceiptSource] over `GET /api/lite/app-orders/receipts?storeId&date`.
 * [connection] is resolved at call time, so the app uses whatever connection is
 * configured now.
 */
class HttpAppOrderReceipts(
    private val http: OkHttpClient,
    private val connection: () -> AppOrderReceiptsConnection?,
) : AppOrderReceiptSource {

    override suspend fun receipts(date: LocalDate): List<AppOrderReceipt>? {
        // With no configured connection, no request is made and the result is null.
        val conn = connection() ?: return null
        // Trimming lets a base URL that ends in "/" join the path without a double slash.
        val base = conn.baseUrl.trimEnd('/')
        return withContext(Dispatchers.IO) {
            // Any exception thrown while building, sending or parsing becomes null, the same as an
            // unsuccessful response.
            runCatching {
                val request = Request.Builder()
                    .url("$base/api/lite/app-orders/receipts?storeId=${conn.storeId}&date=$date")
                    .header("Authorization", "Bearer ${conn.token}")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                // use closes the response even when parsing throws.
                http.newCall(request).execute().use { response ->
                    // Best-effort lookup: any unsuccessful response yields null.
                    if (!response.isSuccessful) null
                    else AppOrderReceipts.parse(response.body?.string().orEmpty())
                }
            }.getOrNull()
        }
    }
}
