/*
 * Shows the settings screen by passing the view model's state, online status and text-zoom scale,
 * all collected with lifecycle awareness, into the shared LiteSettingsScreen. Extra rows are added
 * to that screen in a fixed order: online shop, delivery, payments, then kitchen printing. The
 * kitchen row only sets a local flag, which opens a dialog holding the per-kitchen routing editor.
 * That editor reads its data from the view model and writes it back through the same view model. A
 * device reset flagged in state is passed up to the caller and then reported back to the view
 * model as handled.
 */
package com.garnevel.fullservice.lite.ui.settings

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
 * onOnlineShop and onDelivery default to null and are passed to onlineShopRows and deliveryRows
 * exactly as given; paymentsRows defaults to no rows.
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
        // Shared text-zoom scale, shown and changed through the settings screen.
        val textZoom by vm.zoomController.scale.collectAsStateWithLifecycle()
        // Whether the per-kitchen routing editor is open; set by the "Kitchen printing" row.
        var showKitchenRouting by remember { mutableStateOf(false) }
        // The result of the last "Test print" tap, shown in the editor's status line.
        var kitchenTestResult by remember { mutableStateOf("") }
        // Kitchens are recomputed whenever the sync generation changes.
        val kitchens = remember(state.syncGeneration) { vm.kitchensForRouting() }
        // Keyed on Unit, so it runs once each time this screen enters composition and is not
        // repeated on recomposition.
        LaunchedEffect(Unit) { vm.onAppear() }
        // Keeps the pending-orders count up to date while this screen is shown.
        LaunchedEffect(Unit) {
            // Runs in the effect's coroutine, so the watch is cancelled when the screen leaves
            // composition.
            LitePendingCount.watch(vm::readPending, vm::showPending)
        }
        // Keyed on the flag, so the effect reruns whenever it changes; the run where the flag is
        // false does nothing, and the view model is told only after the caller's callback has run.
        LaunchedEffect(state.deviceReset) {
            if (state.deviceReset) {
                onDeviceReset()
                vm.onDeviceResetHandled()
            }
        }

        // "Kitchen printing" row, only when there are kitchens to route.
        val kitchenRows = if (kitchens.isEmpty()) {
            emptyList<LiteSettingsExtraRow>()
        } else {
            listOf(
                LiteSettingsExtraRow(
                    kitchenRoutingLabels().title,
                    stringResource(R.string.lite_settings_kitchen_sub),
                    "settingsKitchenPrinting",
                ) { showKitchenRouting = true },
            )
        }

        // Arguments are positional, so their order must match LiteSettingsScreen's parameters; the
        // orders-settings lambda does nothing when liteOrders is null.
        LiteSettingsScreen(
            state,
            online,
            vm.languageController,
            vm.updateController,
            vm,
            onBack,
            onManageItems,
            onlineShopRows(onOnlineShop) + deliveryRows(onDelivery) + paymentsRows + kitchenRows,
            textZoom,
            { vm.zoomController.set(it) },
            { vm.liteOrders?.openSettings() },
            liteItemsTitle(true),
            true,
            LiteHost.combined,
        )

        // "Kitchen printing" editor overlay — the per-kitchen routing screen.
        // Saves the routing on confirm.
        if (showKitchenRouting) {
            // Because this remember sits inside the if block, it is forgotten when the dialog
            // closes, so every opening reads the routing afresh.
            val initialRouting = remember { vm.kitchenRouting() }
            val labels = kitchenRoutingLabels()
            // Rendered once per opening of the dialog and reused for every test print made while
            // it stays open.
            val sample = remember { EscPosReceiptRenderer().renderKitchenTestPage() }
            // Dismissing the dialog closes it without saving the routing.
            Dialog(
                onDismissRequest = { showKitchenRouting = false },
            ) {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    tonalElevation = 6.dp,
                ) {
                    KitchenRoutingScreen(
                        kitchens = kitchens,
                        initial = initialRouting,
                        hasReceiptPrinter = vm.hasReceiptPrinter(),
                        onTestPrint = { draft, kid ->
                            vm.testKitchenPrint(draft, kid, sample) { ok ->
                                kitchenTestResult = if (ok) labels.testPrintOk else labels.testPrintFailed
                            }
                        },
                        onSave = { routing ->
                            vm.saveKitchenRouting(routing)
                            showKitchenRouting = false
                        },
                        onCancel = { showKitchenRouting = false },
                        labels = labels,
                        testStatus = kitchenTestResult,
                        bondedPrinters = vm.bondedKitchenPrinters(),
                        hasBuiltInPrinter = vm.hasBuiltInPrinter(),
                    )
                }
            }
        }
    }
}
