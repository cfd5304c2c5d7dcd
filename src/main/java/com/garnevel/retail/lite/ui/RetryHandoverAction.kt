/*
 * Exposes the hub's handover retry as a callback that takes the UUID to retry.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub
import java.util.UUID

fun AppOrdersHub.retryHandoverAction(): (UUID) -> Unit = { retryHandover(it) }
