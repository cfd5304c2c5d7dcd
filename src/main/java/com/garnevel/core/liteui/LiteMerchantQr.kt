/*
 * Shows a merchant payment QR in Compose. It draws a QR code from a payload when there is one,
 * otherwise an image fetched from a store endpoint, otherwise notices and a payments button.
 * merchantQrImageUrl builds that endpoint and returns null for ids it rejects; the composable then
 * skips fetching. A remembered Coil loader, backed by an OkHttp client, sends a bearer token and
 * is shut down when it is replaced or leaves composition. Loading and failure flags are kept for
 * each URL.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.garnevel.core.posui.QrImage
import com.garnevel.core.posui.automationId
import okhttp3.OkHttpClient

/** Pure path join for merchant QR images; null when either part is empty or the id is unsafe. */
fun merchantQrImageUrl(
    baseUrl: String,
    imageStoreId: String,
): String? {
    val id = imageStoreId.trim().trimStart('/')
    val base = baseUrl.trim().trimEnd('/')
    if (id.isEmpty() || base.isEmpty()) return null
    // The id is split on both separators so a dot segment hidden behind a backslash is still
    // caught, e.g. "a\..\b".
    val segments = id.split('/', '\\')
    if (segments.any { it == ".." || it == "." }) return null
    // Any query or fragment marker, or any backslash, rejects the id, so the id can only add path
    // segments after "/api/stores/".
    if (id.any { it in "?#\\" }) return null
    return "$base/api/stores/$id"
}

/**
 * Shows the merchant's payment QR: generated from [payload] when present,
 * otherwise the image from [imageStoreId] (via [baseUrl]).
 */
@Composable
fun LiteMerchantQr(
    payload: String,
    imageStoreId: String,
    baseUrl: String,
    onOpenPayments: (() -> Unit)?,
    token: String,
) {
    // A null result here means the image branch below is never taken.
    val url = merchantQrImageUrl(baseUrl, imageStoreId)
    val appContext = LocalContext.current.applicationContext
    val imageLoader =
        remember(baseUrl, appContext, token) {
            // Client interceptor (not per-request) so every request from this loader carries the token.
            val okHttp =
                OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val request =
                            chain.request().newBuilder()
                                .apply {
                                    // With a blank token the request is sent without an
                                    // Authorization header.
                                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                                }
                                .build()
                        chain.proceed(request)
                    }
                    .build()
            ImageLoader.Builder(appContext)
                .components {
                    // The call factory hands back the same client each time, so every fetch goes
                    // through the token interceptor.
                    add(OkHttpNetworkFetcherFactory(callFactory = { okHttp }))
                }
                .build()
        }
    // Keyed on the loader, so when remember builds a new loader the old one is shut down.
    DisposableEffect(imageLoader) {
        onDispose { imageLoader.shutdown() }
    }
    // Both flags are keyed on url, so a new URL clears an earlier failure; loading starts true
    // only when there is a URL to fetch.
    var imageFailed by remember(url) { mutableStateOf(false) }
    var loading by remember(url) { mutableStateOf(url != null) }

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            // A non-blank payload wins even when an image id is also set.
            payload.isNotBlank() -> {
                QrImage(payload, modifier = Modifier.size(180.dp))
            }
            url != null && !imageFailed -> {
                AsyncImage(
                    model = url,
                    contentDescription = stringResource(R.string.lite_merchant_qr),
                    imageLoader = imageLoader,
                    modifier = Modifier.size(180.dp).automationId("merchantQrImage"),
                    onSuccess = { loading = false },
                    onError = {
                        imageFailed = true
                        loading = false
                    },
                    contentScale = ContentScale.Fit,
                )
                // The spinner sits below the image slot until onSuccess or onError clears loading.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
            else -> {
                // When the id is not blank but the URL was rejected or the base is empty, this
                // notice stays hidden.
                if (imageStoreId.isBlank()) {
                    Text(
                        stringResource(R.string.lite_qr_missing_notice),
                        modifier = Modifier.automationId("qrMissingNotice"),
                    )
                }
                if (imageFailed) {
                    Text(
                        stringResource(R.string.lite_qr_load_failed),
                        color = LocalLitePalette.current.primaryDark,
                    )
                }
                // The button appears only when a callback exists and an id is set; a callback with
                // a blank id shows neither the button nor the backoffice text.
                if (onOpenPayments != null && !imageStoreId.isBlank()) {
                    OutlinedButton(
                        onClick = onOpenPayments,
                        modifier = Modifier.automationId("btnAddPaymentQr"),
                    ) {
                        Text(
                            stringResource(
                                if (imageStoreId.isBlank()) R.string.lite_add_qr else R.string.lite_manage_qr,
                            ),
                        )
                    }
                } else if (onOpenPayments == null) {
                    // Reached only when no callback is given, whatever the id.
                    Text(stringResource(R.string.lite_qr_setup_backoffice))
                }
            }
        }
    }
}
