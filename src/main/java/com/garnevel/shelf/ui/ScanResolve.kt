package com.garnevel.shelf.ui

import com.garnevel.shelf.net.ScanResult
import com.garnevel.shelf.net.ShelfApi

/** Resolves a scanned code for the store; any failure gives null. */
internal suspend fun scanResolve(api: ShelfApi, model: ShelfViewModel, code: String): ScanResult? =
    runCatching { api.scan(model.storeId(), code) }.getOrNull()
