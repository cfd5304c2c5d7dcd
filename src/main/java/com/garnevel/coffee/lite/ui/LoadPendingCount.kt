package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the Outbox pending count off the main thread, on the IO dispatcher. */
internal suspend fun loadPendingCount(container: AppContainer): Int =
    withContext(Dispatchers.IO) { outboxPendingCount(container) }
