package com.garnevel.retail.lite.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.litehost.LitePendingCount
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.liteItemsTitle
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.posui.settings.LiteSettingsScreen

/**
 * Lite Settings screen built on the shared [LiteSettingsScreen].
 *
 * The state, connectivity and zoom scale come from [vm], which also serves as the
 * screen's actions. A device reset is forwarded to [onDeviceReset] once and then
 * acknowledged on [vm]. [extraRows] and [onTurnOnAppOrders] are optional and are
 * passed straight to the shared screen.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit,
    onManageItems: () -> Unit,
    extraRows: List<LiteSettingsExtraRow> = emptyList(),
    onTurnOnAppOrders: (() -> Unit)? = null,
) {
    LiteScaffold {
        // Collection pauses while the lifecycle is below STARTED.
        val state by vm.state.collectAsStateWithLifecycle()
        val online by vm.online.collectAsStateWithLifecycle()
        val scale by vm.zoomController.scale.collectAsStateWithLifecycle()

        // Keyed on Unit, so this runs once each time Settings enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { vm.onAppear() }

        // Keep the shared pending count live while Settings is shown: it is read
        // through `readPending` and pushed back through `showPending`.
        LaunchedEffect(Unit) { LitePendingCount.watch({ vm.readPending() ?: 0L }, vm::showPending) }

        // Keyed on the flag, so this restarts whenever it changes, including when it drops back to
        // false after acknowledgement; the check skips that run.
        LaunchedEffect(state.deviceReset) {
            if (state.deviceReset) {
                onDeviceReset()
                // Acknowledged only after onDeviceReset has run, so the flag stays set until the
                // reset has been forwarded.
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
            extraRows = extraRows,
            zoomScale = scale,
            onZoomChange = { vm.zoomController.set(it) },
            onOpenSettings = onTurnOnAppOrders ?: {},
            itemsTitle = liteItemsTitle(false),
            showManageItems = true,
            showAppOrders = LiteHost.combined,
        )
    }
}
