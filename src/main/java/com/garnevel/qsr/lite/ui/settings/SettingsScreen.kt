/*
 * Shows the lite settings screen inside a scaffold and connects a view model's state flows,
 * controllers and callbacks to a shared settings layout. It collects state, online status and zoom
 * scale with lifecycle awareness. One-time effects start the view model and the pending-count
 * watch. A keyed effect passes device resets to the caller.
 */
package com.garnevel.qsr.lite.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LitePendingCount
import com.garnevel.core.litehost.deliveryRows
import com.garnevel.core.litehost.liteItemsTitle
import com.garnevel.core.litehost.onlineShopRows
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.settings.LiteSettingsActions
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.posui.settings.LiteSettingsScreen

@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit,
    onManageItems: () -> Unit,
    onOnlineShop: (() -> Unit)? = null,
    onDelivery: (() -> Unit)? = null,
    /** Extra rows appended after the online-shop and delivery rows. */
    paymentsRows: List<LiteSettingsExtraRow> = emptyList(),
) {
    LiteScaffold {
        val state by vm.state.collectAsStateWithLifecycle()
    val online by vm.online.collectAsStateWithLifecycle()
        val scale by vm.zoomController.scale.collectAsStateWithLifecycle()
        LaunchedEffect(Unit) { vm.onAppear() }

    // A null pending reading is shown as zero, so the watcher always gets a number.
    LaunchedEffect(Unit) { LitePendingCount.watch({ vm.readPending() ?: 0L }, vm::showPending) }

        // Keyed on the flag, so it runs again on each change; the caller is notified before the
        // view model hears it was handled.
        LaunchedEffect(state.deviceReset) {
            if (state.deviceReset) {
                onDeviceReset()
                vm.onDeviceResetHandled()
            }
        }

    // Rows appear as online shop, delivery, then payments; slider changes go back through
    // zoomController.set.
    LiteSettingsScreen(
        state, online, vm.languageController, vm.updateController, vm as LiteSettingsActions, onBack, onManageItems,

        onlineShopRows(onOnlineShop) + deliveryRows(onDelivery) + paymentsRows,
        scale, { vm.zoomController.set(it) },
        { vm.liteOrders.openSettings() },
        liteItemsTitle(true), true, LiteHost.combined,
    )
    }
}
