/*
 * Sends one or more document page images to the receiving-document analysis endpoint over the
 * large-upload client. Each page is Base64-encoded before it goes into the JSON body, and the JSON
 * reply is parsed into a result.
 */
package com.garnevel.core.stockops

import android.util.Base64

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun StockOpsApiClient.analyzeQuickReceiveDocument(request: QuickReceiveDocumentAnalysisRequest): QuickReceiveDocumentAnalysisResult {
    require(request.pages.isNotEmpty()) { "At least one document page is required." }
    // NO_WRAP keeps each encoded page free of line breaks inside its JSON string.
    val body = quickReceiveDocumentAnalysisBody(
        request,
        { bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP) }
    )

    val httpRequest = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/terminal-inventory/analyze-receiving-document")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    largeUploadHttp.newCall(httpRequest).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // A non-2xx status throws IllegalStateException with at most the first 200 characters of
        // the reply. A missing body is read as empty text.
        if (!response.isSuccessful) throw IllegalStateException("Document analysis failed: HTTP ${response.code} ${text.take(200)}")
        return parseQuickReceiveDocumentAnalysis(text)
    }
}
