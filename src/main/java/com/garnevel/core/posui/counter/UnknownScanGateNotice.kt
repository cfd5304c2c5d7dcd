/*
 * Turns a server-known scan into one localized line. It picks the string for the scan's reason,
 * using the named form with the name as its argument when a non-blank name exists, and the unnamed
 * form otherwise.
 */
@file:JvmName("UnknownScanGateKt")

package com.garnevel.core.posui.counter

import android.content.Context
import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.model.ServerKnownScanReason
import com.garnevel.core.posui.R

/**
 * The one human line for a [ServerKnownScan]. The name is dropped
 * (generic wording) when it is null or blank.
 */
fun ServerKnownScan.notice(context: Context): String {
    // A name that is only whitespace counts as absent.
    val displayName = name?.takeIf { it.isNotBlank() }
    // This when returns a value and has no else branch, so it must cover every reason. Adding a
    // reason value needs its own branch here.
    return when (reason) {
        ServerKnownScanReason.Discontinued ->
            if (displayName != null) {
                context.getString(R.string.counter_scan_discontinued, displayName)
            } else {
                context.getString(R.string.counter_scan_discontinued_unnamed)
            }

        ServerKnownScanReason.Trashed ->
            if (displayName != null) {
                context.getString(R.string.counter_scan_trashed, displayName)
            } else {
                context.getString(R.string.counter_scan_trashed_unnamed)
            }

        ServerKnownScanReason.NotOnDevice ->
            if (displayName != null) {
                context.getString(R.string.counter_scan_not_on_device, displayName)
            } else {
                context.getString(R.string.counter_scan_not_on_device_unnamed)
            }
    }
}
