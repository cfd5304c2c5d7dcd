package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer

/** Number of entries still pending in the outbox. */
suspend fun AppContainer.pausePendingCount(): Long = outbox.pendingCount()
