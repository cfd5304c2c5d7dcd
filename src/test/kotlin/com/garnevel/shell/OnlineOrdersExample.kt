/*
 * Turns a launch intent's setup link into a working counter screen in two stages. onCreate first
 * installs content that draws whatever composable [counter] holds, which is nothing at the start.
 * A coroutine on the lifecycle scope then redeems the link and builds the queue. Every client it
 * builds reuses the one OkHttpClient along with the grant's base URL and token. The single slip
 * lambda goes both to the queue and to the settings card's test print, so automatic and test slips
 * take the same spooler. [counter] is assigned last, after the view model has started, which
 * recomposes the window into [Counter].
 */
package com.garnevel.shell

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.garnevel.core.fnbui.HttpKhaiCounterClient
import com.garnevel.core.fnbui.OrderAlarmOrders
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.fnbui.liteorders.HttpLiteFnbOrdersApi
import com.garnevel.core.fnbui.printOnlineOrderSlip
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.setupui.ProvisioningLink
import com.garnevel.feature.onlineorders.FullOnlineCounterPanel
import com.garnevel.feature.onlineorders.FullOnlineMode
import com.garnevel.feature.onlineorders.OnlineOrderDialog
import com.garnevel.feature.onlineorders.OnlineOrdersClient
import com.garnevel.feature.onlineorders.SlipOnlyOnlineAlarm
import com.garnevel.feature.onlineorders.SlipOnlyOnlineOrders
import com.garnevel.feature.onlineorders.SlipOnlyOnlinePrintSettingsCard
import com.garnevel.feature.onlineorders.asOnlineShopApi
import com.garnevel.feature.onlineorders.fullOnlinePrintTestOrder
import com.garnevel.feature.printing.EscPos
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * An example host of the online orders queue (feature/onlineorders), which no app of the tree
 * hosts: a slip-only counter. Opened with a setup link (`http://127.0.0.1:PORT/setup?code=MRT673`),
 * it redeems the code, builds [SlipOnlyOnlineOrders] over the tree's own clients, prints each
 * accepted order's slip on the counter's built-in printer, and shows the print settings and
 * [FullOnlineCounterPanel] in [FullOnlineMode.Retail], the picked order in [OnlineOrderDialog] and
 * the alarm's banner over both. `-Dapp=onlineorders` in AppShell.
 */
class OnlineOrdersExample : ComponentActivity() {
    /**
     * One OkHttpClient, reused by the provisioning call and by every client built in onCreate.
     */
    private val http = OkHttpClient()

    /** The counter's screen, once the device is set up. */
    private var counter by mutableStateOf<(@Composable () -> Unit)?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is set before the link is checked, so an activity launched without a usable link
        // still gets a window; it stays empty because counter stays null.
        setContent { counter?.invoke() }
        // A missing data string, or a parse that yields null, ends onCreate here before any
        // coroutine is launched.
        val link = intent.dataString?.let { ProvisioningLink.parse(it, "") } ?: return
        lifecycleScope.launch {
            // provision suspends on the network; if it throws, nothing after it runs and counter
            // stays null.
            val grant = ProvisioningClient(http).provision(link.baseUrl, link.setupCode)
            val khai = HttpKhaiCounterClient(grant.baseUrl, grant.apiToken, http)
            val orders = OnlineOrdersClient(grant.baseUrl, grant.apiToken, http)
            // The shop API wraps the HTTP orders API, which is also given the counter client khai
            // built just above.
            val shop = HttpLiteFnbOrdersApi(grant.baseUrl, grant.apiToken, http, khai).asOnlineShopApi()
            // The spooler runs on the activity's lifecycle scope and gets a lambda that builds the
            // built-in printer connection from this activity, plus EscPos.PAPER_CUT.
            val spooler = PrinterSpooler(lifecycleScope, { SunmiPrinterConnection(this@OnlineOrdersExample) }, EscPos.PAPER_CUT)
            // A single slip printer for every caller: it prints the order through the spooler to
            // the built-in target and passes an Int to onResult. The test print later hands that
            // Int to getString, so it is a string resource id.
            val slip = { order: OrderRequest, onResult: (Int) -> Unit ->
                printOnlineOrderSlip(::getString, spooler, PrinterTargetRef(PrinterConnectionType.BuiltIn), order, onResult)
            }
            // The queue reads most of its dependencies through lambdas that return values already
            // built above; scoped prefixes each key, so a key k becomes onlineorders.k.
            val queue = SlipOnlyOnlineOrders(
                context = this@OnlineOrdersExample,
                scope = lifecycleScope,
                mode = MODE,
                scoped = { "onlineorders.$it" },
                client = { orders },
                khaiClient = { khai },
                shopApi = { shop },
                storeId = { grant.storeId },
                text = ::getString,
                counterName = { grant.deviceName },
                printer = slip,
            )
            // Started before counter is set, so Counter's first composition already collects the
            // state of a running view model.
            queue.viewModel.start()
            // Assigning this Compose state recomposes setContent's block from nothing to the
            // counter screen; the grant's device name is also passed as the cashier.
            counter = { Counter(queue, grant.deviceName, slip) }
        }
    }

    /**
     * Stacks the print settings card above the order panel in a Column, with the order dialog and
     * the alarm banner drawn over both in the Box. Both flows are collected lifecycle-aware, so
     * collection stops while the activity is below STARTED.
     */
    @Composable
    private fun Counter(queue: SlipOnlyOnlineOrders, cashier: String, slip: (OrderRequest, (Int) -> Unit) -> Unit) {
        val vm = queue.viewModel
        val state by vm.state.collectAsStateWithLifecycle()
        val alarm by queue.alarm.state.collectAsStateWithLifecycle()
        // Seeded once from the stored setting; the toggle writes the setting and this local copy
        // together, so the card redraws without re-reading the setting.
        var autoPrint by remember { mutableStateOf(queue.printSettings.enabled) }
        // Empty until a test print reports back, then the text for the result's string id.
        var testPrinted by remember { mutableStateOf("") }
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                SlipOnlyOnlinePrintSettingsCard(
                    autoPrint = autoPrint,
                    chitWhenReady = null, // slip-only: no kitchen chit printer
                    receiptPrinterNumber = 1,
                    testPrintNotice = testPrinted,
                    onAutoPrintChange = { queue.printSettings.setEnabled(it); autoPrint = it },
                    onChitReadyChange = {},
                    onTestPrint = { slip(fullOnlinePrintTestOrder(getString(FnbR.string.oop_sample_slip_name))) { testPrinted = getString(it) } },
                )
                // The weight gives the panel the column's height that is left after the settings
                // card.
                FullOnlineCounterPanel(state, vm, MODE, vm::select, Modifier.weight(1f), cashier)
            }
            // Dismissing does nothing in this host.
            OnlineOrderDialog(vm, cashier, onDismiss = {})
            // Tapping a rung alarm selects the first current order whose request id maps through
            // OrderAlarmOrders.onlineId to the rung's id; if no order matches, nothing happens.
            SlipOnlyOnlineAlarm(alarm) { rung -> state.orders.firstOrNull { OrderAlarmOrders.onlineId(it.orderRequestId) == rung.id }?.let(vm::select) }
        }
    }

    private companion object {
        /**
         * A single mode shared by the queue and the panel, so the two agree.
         */
        val MODE = FullOnlineMode.Retail
    }
}
