/*
 * Shows the Lite settings screen from the view model's state flows. It builds extra rows (online
 * shop, delivery, payments and kitchen routing) and passes them, with controllers and callbacks,
 * to the shared settings screen. Launched effects run the view model's appear hook, keep the
 * pending-sync count watched, and hand a completed device reset to the host before acknowledging
 * it. Local state drives a kitchen-printing dialog: the routing row opens it, and save, cancel or
 * dismiss close it. Test-print results come back through a message held in that state.
 */
package com.garnevel.coffee.lite.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.fnbui.KitchenRoutingScreen
import com.garnevel.core.fnbui.kitchenRoutingLabels
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LitePendingCount
import com.garnevel.core.litehost.deliveryRows
import com.garnevel.core.litehost.liteItemsTitle
import com.garnevel.core.litehost.onlineShopRows
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.R
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.posui.settings.LiteSettingsScreen
import com.garnevel.feature.printing.EscPosReceiptRenderer

/**
 * Lite Settings — the shared [LiteSettingsScreen] rendered inside the [LiteScaffold] chrome.
 * Host-specific rows are passed in through [paymentsRows]; the device-reset effect fires only
 * when the state reports a completed reset.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    /** Called once a device reset has completed. */
    onDeviceReset: () -> Unit,
    /** Opens the item list. */
    onManageItems: () -> Unit,
    /** Online-shop row action, handed to `onlineShopRows`. */
    onOnlineShop: (() -> Unit)? = null,
    /** Online-delivery row action, handed to `deliveryRows`. */
    onDelivery: (() -> Unit)? = null,
    paymentsRows: List<com.garnevel.core.posui.settings.LiteSettingsExtraRow> = emptyList(),
) {
    LiteScaffold {
        // These flows are collected only while the lifecycle is at least STARTED, so the values
        // read here hold their last state while the screen is in the background.
        val s by vm.state.collectAsStateWithLifecycle()
        val online by vm.online.collectAsStateWithLifecycle()
        val zoomScale by vm.zoomController.scale.collectAsStateWithLifecycle()

        // Kitchen printing dialog: visibility flag plus the last test-print result message.
        var showKitchen by remember { mutableStateOf(false) }
        // This is remembered outside the dialog block, so the last test-print result stays and
        // shows again the next time the dialog opens.
        var kitchenTestMessage by remember { mutableStateOf("") }
        // The list is read again only when syncGeneration changes, so a sync that bumps the
        // generation refreshes the kitchens. Recompositions between syncs reuse the cached list.
        val kitchens = remember(s.syncGeneration) { vm.kitchensForRouting() }
        // Keyed on Unit, this runs once each time the screen enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) { vm.onAppear() }
        // Keeps the pending-sync count published while the screen is shown.
        LaunchedEffect(Unit) { LitePendingCount.watch({ vm.readPending() ?: 0L }, vm::showPending) }
        // A completed device reset is handed to the host once, then acknowledged.
        LaunchedEffect(s.deviceReset) {
            // The host is notified before the reset is acknowledged. When the flag later turns
            // false, the effect restarts but does nothing.
            if (s.deviceReset) { onDeviceReset(); vm.onDeviceResetHandled() }
        }

        // With no kitchens the routing row is left out, and the concatenation below adds nothing.
        val kitchenRoutingRows = if (kitchens.isEmpty()) emptyList()
        else {
            val kr = kitchenRoutingLabels()
            listOf(
                LiteSettingsExtraRow(
                    title = kr.title,
                    subtitle = stringResource(R.string.lite_settings_kitchen_sub),
                    testTag = "settingsKitchenPrinting",
                    onClick = { showKitchen = true }
                )
            )
        }

        val itemsTitle = liteItemsTitle(true)
        val lite = LiteHost.combined

        // The arguments are positional, so their order must match the shared screen's parameter
        // list. The extra rows appear in concatenation order: online shop, delivery, payments,
        // then kitchen routing.
        LiteSettingsScreen(
            s,
            online,
            vm.languageController,
            vm.updateController,
            vm,
            onBack,
            onManageItems,
            onlineShopRows(onOnlineShop) + deliveryRows(onDelivery) + paymentsRows + kitchenRoutingRows,
            zoomScale,
            { vm.zoomController.set(it) },
            { vm.liteOrders.openSettings() },
            itemsTitle,
            true,
            lite,
        )

        // Kitchen-printing dialog — the shared [KitchenRoutingScreen] in a Dialog; test prints
        // use the current (unsaved) selection.
        if (showKitchen) {
            // This is remembered inside the dialog block, so it is dropped when the dialog closes
            // and reloaded from the view model on each opening.
            val routing = remember { vm.kitchenRouting() }
            val kr = kitchenRoutingLabels()
            // The test page is rendered once per dialog opening and reused for every test print
            // while the dialog stays open.
            val testPage = remember { EscPosReceiptRenderer().renderKitchenTestPage() }
            // Dismissing closes the dialog without saving, the same as cancel.
            Dialog(onDismissRequest = { showKitchen = false }) {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    tonalElevation = 6.dp,
                ) {
                    // Save stores the routing and then hides the dialog. The test-print callback
                    // sets kitchenTestMessage to the ok or failed label, and that label feeds back
                    // into testStatus.
                    KitchenRoutingScreen(
                        kitchens = kitchens,
                        initial = routing,
                        hasReceiptPrinter = vm.hasReceiptPrinter(),
                        onTestPrint = { draftRouting, destination ->
                            vm.testKitchenPrint(draftRouting, destination, testPage) { ok ->
                                kitchenTestMessage = if (ok) kr.testPrintOk else kr.testPrintFailed
                            }
                        },
                        onSave = { saved ->
                            vm.saveKitchenRouting(saved)
                            showKitchen = false
                        },
                        onCancel = { showKitchen = false },
                        testStatus = kitchenTestMessage,
                        labels = kr,
                        bondedPrinters = vm.bondedKitchenPrinters(),
                        hasBuiltInPrinter = vm.hasBuiltInPrinter(),
                    )
                }
            }
        }
    }
}
