/*
 * Listens for the Sunmi scanner's data-code broadcast and passes each intent's data extra to a
 * SunmiScanDispatch, which classifies it and forwards non-null results to the current callback. A
 * repeated start only swaps the callback and keeps one registered receiver. stop clears the
 * callback and then unregisters.
 */
package com.garnevel.core.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.garnevel.core.model.productScanTextOrNull

/**
 * Scanner backend for Sunmi devices: listens for the scanner's data-code
 * broadcast and hands its `data` extra to a [SunmiScanDispatch].
 */
class SunmiScannerService(
    private val context: Context,
    classify: (String?) -> String? = ::productScanTextOrNull,
) : ScannerService {
    private val dispatch = SunmiScanDispatch(classify)
    private var receiver: BroadcastReceiver? = null

    override fun start(onBarcode: (String) -> Unit) {
        dispatch.onBarcode = onBarcode
        // Keeps a single registration, so a second start only replaces the callback set above.
        if (receiver != null) return
        val next = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                try {
                    dispatch.receive(intent?.getStringExtra("data"))
                } catch (e: Exception) {
                }
            }
        }
        receiver = next
        val filter = IntentFilter("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ needs an explicit flag, and an exported receiver accepts broadcasts sent
                // by other apps.
                context.registerReceiver(next, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(next, filter)
            }
        } catch (e: Exception) {
            // Leaves no receiver recorded, so a later start tries to register again.
            receiver = null
        }
    }

    override fun stop() {
        // Once the callback is cleared, a broadcast that arrives before unregistering is
        // classified but not forwarded.
        dispatch.onBarcode = null
        val bound = receiver ?: return
        try {
            context.unregisterReceiver(bound)
        } catch (e: Exception) {
        }
        receiver = null
    }
}
