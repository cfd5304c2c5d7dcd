package com.garnevel.quickreceive.di

import com.garnevel.core.stockops.VerifyPinResult

// Null when no API client is configured or the verification call fails.
suspend fun AppContainer.verifyEntryPin(pin: String): VerifyPinResult? =
    stockOps.apiClient()?.let { client -> runCatching { client.verifyPin(pin) }.getOrNull() }
