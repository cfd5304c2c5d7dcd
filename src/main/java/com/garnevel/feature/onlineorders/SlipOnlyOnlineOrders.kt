/*
 * Builds the print settings, the order alarm and the online orders view model from the host's
 * callbacks, and passes most of those callbacks straight to the view model. Property initializers
 * run top to bottom, so the shared key-value store and the alarm exist before the view model that
 * reads them is built. The scoped callback turns each base file name into the preferences file
 * that is opened.
 */
package com.garnevel.feature.onlineorders

import android.content.Context
import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.fnbui.OrderAlarmHub
import com.garnevel.core.fnbui.OrderAlarmSettingsStore
import com.garnevel.core.fnbui.onlineprint.OnlinePrintLedger
import com.garnevel.core.fnbui.onlineprint.OnlinePrintSettings
import com.garnevel.core.fnbui.onlineprint.SharedPrefsPrintKeyValue
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRequest
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * A host profile whose physical printer is Slip-only.
 *
 * Wires print settings, the order alarm and the online orders view model, each backed
 * by its own scoped preferences file.
 */
class SlipOnlyOnlineOrders(
    context: Context,
    scope: CoroutineScope,
    mode: FullOnlineMode,
    scoped: (String) -> String,
    client: () -> OnlineOrdersApi,
    khaiClient: () -> KhaiCounterClient,
    shopApi: () -> OnlineShopApi,
    storeId: () -> UUID,
    text: (Int) -> String,
    counterName: () -> String,
    printer: ((OrderRequest, (Int) -> Unit) -> Unit)? = null,
    searchKhaiProducts: suspend (String) -> List<KhaiSwap> = { emptyList() },
    language: () -> String = { "en" },
    retainServerDiagnostics: Boolean = false,
    diagnosticPrinter: ((OrderRequest, (Int, PrintOutcome.Failed) -> Unit) -> Unit)? = null,
    mayUseLegacy: (UUID) -> Boolean = { true },
    onFullOrder: (UUID) -> Unit = {},
) {
    // One store backs both printSettings and the view model's print ledger, so both read and write
    // the same scoped online_print file.
    private val kv = SharedPrefsPrintKeyValue(
        context.getSharedPreferences(scoped("online_print"), Context.MODE_PRIVATE),
    )
    val printSettings = OnlinePrintSettings(kv)
    // Alarm settings live in a separate scoped order_alarm file; the hub is public and is also
    // handed to the view model through its online-order adapter.
    val alarm = OrderAlarmHub(
        context = context,
        scope = scope,
        settingsStore = OrderAlarmSettingsStore(
            context.getSharedPreferences(scoped("order_alarm"), Context.MODE_PRIVATE),
        ),
        language = language,
    )
    // Listing is delegated to mode.lists, and both printer callbacks stay null unless the host
    // supplies them.
    val viewModel = OnlineOrdersViewModel(
        scope = scope,
        client = client,
        storeId = storeId,
        alarm = alarm.asOnlineOrderAlarm(),
        text = text,
        khaiClient = khaiClient,
        searchKhaiProducts = searchKhaiProducts,
        printer = printer,
        listed = { mode.lists(it) },
        printLedger = OnlinePrintLedger(kv, counterName = counterName),
        printSettings = printSettings,
        shopApi = shopApi,
        retainServerDiagnostics = retainServerDiagnostics,
        diagnosticPrinter = diagnosticPrinter,
        mayUseLegacy = mayUseLegacy,
        onFullOrder = onFullOrder,
    )
}
