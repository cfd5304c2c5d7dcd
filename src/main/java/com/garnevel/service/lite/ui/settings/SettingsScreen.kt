/*
 * Composable settings screen that collects the view model's state, connectivity and zoom flows and
 * passes them, with the view model as the action handler, to the shared settings screen inside the
 * lite scaffold. Side effects load data on entry, keep the pending count refreshed and forward a
 * device reset when the state flags one.
 */
package com.garnevel.service.lite.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LitePendingCount
import com.garnevel.core.litehost.liteItemsTitle
import com.garnevel.core.litehost.onlineShopRows
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.settings.LiteSettingsScreen

/**
 * Settings — thin adapter over the shared [LiteSettingsScreen].
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit,
    onManageItems: () -> Unit,
    onOnlineShop: (() -> Unit)? = null,
) = LiteScaffold {
    // Lifecycle-aware collection pauses updates while the screen is below the started state.
    val state by vm.state.collectAsStateWithLifecycle()
    val online by vm.online.collectAsStateWithLifecycle()
    // The scale is read here and written back through onZoomChange, so the controller holds the
    // single value.
    val scale by vm.zoomController.scale.collectAsStateWithLifecycle()

    // Load on entry.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keep the pending count updated while Settings is open.
    LaunchedEffect(Unit) { LitePendingCount.watch({ vm.readPending() ?: 0L }, vm::showPending) }

    // Forward a device reset, then clear the flag.
    LaunchedEffect(state.deviceReset) {
        // The effect reruns whenever the flag changes, so this guard skips the run caused by
        // clearing it.
        if (state.deviceReset) {
            onDeviceReset()
            // Clearing after forwarding resets the key, so a later true value starts a new run.
            vm.onDeviceResetHandled()
        }
    }

    LiteSettingsScreen(
        state = state,
        online = online,
        languageController = vm.languageController,
        updateController = vm.updateController,
        actions = vm,
        onBack = onBack,
        onManageItems = onManageItems,
        extraRows = onlineShopRows(onOnlineShop),
        zoomScale = scale,
        onZoomChange = { vm.zoomController.set(it) },
        itemsTitle = liteItemsTitle(false),
    )
}
