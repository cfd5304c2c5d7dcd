/*
 * Builds the lite settings screen by collecting the view model's state, online flag and zoom scale
 * and passing them to the shared `LiteSettingsScreen` with extra rows appended. Two remembered
 * locals drive the kitchen routing dialog: one says whether it is open, the other holds the last
 * test-print status text. The effects keyed on `Unit` start `onAppear` and the pending-count
 * watcher once on entering composition. A further effect keyed on `deviceReset` reports the reset
 * and then clears it. The dialog shows a routing draft that is only stored when the user saves.
 */
package com.garnevel.mixedrice.lite.ui.settings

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
 * Lite settings screen, built on `LiteSettingsScreen`. Extra rows come from the online shop,
 * delivery, `paymentsRows` and, when kitchens exist, a kitchen printing entry that opens the
 * kitchen routing dialog.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit,
    onManageItems: () -> Unit,
    onOnlineShop: (() -> Unit)? = null,
    onDelivery: (() -> Unit)? = null,
    paymentsRows: List<LiteSettingsExtraRow> = emptyList(),
) {
    LiteScaffold {
        val state by vm.state.collectAsStateWithLifecycle()
        val online by vm.online.collectAsStateWithLifecycle()
        val scale by vm.zoomController.scale.collectAsStateWithLifecycle()
        // Set to true by the kitchen row's click and set back to false on dismiss, save or cancel.
        var showKitchenRouting by remember { mutableStateOf(false) }
        // Starts empty and is set to the ok or failed label by the test-print callback. It sits
        // outside the dialog, so closing the dialog does not clear it, and reopening the dialog
        // shows the last result.
        var testResult by remember { mutableStateOf("") }
        // Re-read the kitchens whenever the sync generation changes.
        val kitchens = remember(state.syncGeneration) { vm.kitchensForRouting() }

        // The `Unit` key means this runs once each time the screen enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { vm.onAppear() }
        // Keeps the pending-count badge fed from readPending into showPending.
        LaunchedEffect(Unit) { LitePendingCount.watch({ vm.readPending() ?: 0L }, vm::showPending) }

        // Once a device reset is reported, hand off to onDeviceReset and mark it handled.
        LaunchedEffect(state.deviceReset) {
            // The effect also starts while the flag is false, for example at first launch, so it
            // only acts when the flag is true. It calls `onDeviceReset` first and
            // `onDeviceResetHandled` second.
            if (state.deviceReset) {
                onDeviceReset()
                vm.onDeviceResetHandled()
            }
        }

        // Kitchen printing entry row; hidden when there are no kitchens.
        val kitchenRows = if (kitchens.isEmpty()) emptyList() else listOf(
            LiteSettingsExtraRow(
                title = kitchenRoutingLabels().title,
                subtitle = stringResource(R.string.lite_settings_kitchen_sub),
                testTag = "settingsKitchenPrinting",
            ) { showKitchenRouting = true },
        )

        // The view model is passed as the action handler. Extra rows are joined in this order:
        // online shop, delivery, payments, then kitchen. `LiteHost.combined` decides whether app
        // orders are shown.
        LiteSettingsScreen(
            state = state,
            online = online,
            languageController = vm.languageController,
            updateController = vm.updateController,
            actions = vm,
            onBack = onBack,
            onManageItems = onManageItems,
            extraRows = onlineShopRows(onOnlineShop) + deliveryRows(onDelivery) + paymentsRows + kitchenRows,
            zoomScale = scale,
            onZoomChange = { vm.zoomController.set(it) },
            onOpenSettings = { vm.liteOrders.openSettings() },
            itemsTitle = liteItemsTitle(menu = true),
            showManageItems = true,
            showAppOrders = LiteHost.combined,
        )

        // The values remembered inside this block are dropped when the flag turns false. Opening
        // the dialog again re-reads the routing and renders the test page again.
        if (showKitchenRouting) {
            val routing = remember { vm.kitchenRouting() }
            val labels = kitchenRoutingLabels()
            // Build the kitchen test-print page once.
            val bs = remember { EscPosReceiptRenderer().renderKitchenTestPage() }
            Dialog(onDismissRequest = { showKitchenRouting = false }) {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    tonalElevation = 6.dp,
                ) {
                    // A test print uses the unsaved draft routing, the chosen destination and the
                    // rendered bytes. Saving stores the routing through the view model before it
                    // closes the dialog. Cancel closes it without saving. The printer queries run
                    // again on each recomposition.
                    KitchenRoutingScreen(
                        kitchens = kitchens,
                        initial = routing,
                        hasReceiptPrinter = vm.hasReceiptPrinter(),
                        onTestPrint = { draftRouting, dest ->
                            vm.testKitchenPrint(draftRouting, dest, bs) { ok ->
                                testResult = if (ok) labels.testPrintOk else labels.testPrintFailed
                            }
                        },
                        onSave = { saved ->
                            vm.saveKitchenRouting(saved)
                            showKitchenRouting = false
                        },
                        onCancel = { showKitchenRouting = false },
                        labels = labels,
                        testStatus = testResult,
                        bondedPrinters = vm.bondedKitchenPrinters(),
                        hasBuiltInPrinter = vm.hasBuiltInPrinter(),
                    )
                }
            }
        }
    }
}
