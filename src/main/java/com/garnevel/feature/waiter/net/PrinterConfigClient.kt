package com.garnevel.feature.waiter.net

import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Read-only OData v4 client for [PrinterConfig], using `$top`.
 */
class PrinterConfigClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /** Printer configs, at most [top] of them. */
    suspend fun list(top: Int = 100): Result<List<PrinterConfig>> {
        // \$top is escaped so Kotlin sends it as literal OData text. Configs past [top] are not
        // returned, since nothing here pages further.
        val url = "$base/api/printer-configs?\$top=$top"
        return getList(url, JsonCodec::decodePrinterConfig)
    }
}
