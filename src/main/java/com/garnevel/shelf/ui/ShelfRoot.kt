/*
 * Picks the one shelf screen to show from the view model's state and polls the view model while
 * the screen is visible. The checks run in a fixed order, and each one returns early. A missing
 * store choice shows the store picker. Inspection shows only when there is no task flow, and an
 * active flow shows the task screen. Otherwise a scaffold shows the current tab, a bottom bar of
 * four tab items and a snackbar for one-off messages. Tab clicks and back presses go to the view
 * model, which updates the state.
 */
package com.garnevel.shelf.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.RowScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R

import kotlinx.coroutines.delay

@Composable
fun ShelfRoot(
    vm: ShelfViewModel,
    hardwareScanner: Boolean,
    languageController: LanguageController,
    version: String,
    deviceName: String,
    imageBaseUrl: String?,
    onOpenSettings: () -> Unit,
    onLock: () -> Unit,
    onSignOut: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Poll right away and then every 20 seconds while the screen is started.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED. It starts it
        // again on return, so the first poll after coming back is immediate.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.poll()
            while (true) {
                delay(20_000)
                vm.poll()
            }
        }
    }
    if (!state.storeChosen) {
        Box(Modifier.fillMaxSize().background(ShelfColors.Ground), contentAlignment = Alignment.TopStart) {
            StorePickerScreen(state, { vm.chooseStore(it) })
        }
        return
    }
    // If a flow is set while inspecting, this check fails and the task flow below takes over the
    // screen.
    if (state.inspecting && state.flow == null) {
        InspectScreen(vm.inspect, state.online, imageBaseUrl, hardwareScanner, onBack = vm::closeInspect)
        return
    }
    state.flow?.let { flow ->
        TaskFlowScreen(state, flow, vm, hardwareScanner) {
            vm.closeTask()
            vm.selectTab(MainTab.Sync)
        }
        return
    }

    // Back is caught only when there is something to unwind. With no report or history open and
    // the Today tab shown, the handler is off and the system handles back.
    val backActive = state.report != null || state.showHistory || state.tab != MainTab.Today
    BackHandler(enabled = backActive) {
        // When vm.back() returns false, the press falls back to the Today tab. That usually turns
        // the handler off, so the next press leaves the screen.
        if (!vm.back()) vm.selectTab(MainTab.Today)
    }
    val snackState = remember { SnackbarHostState() }
    // The text is resolved here during composition, because the string resource calls are
    // composable and cannot run inside the effect below.
    val snackMessage = when (val value = state.snack) {
        null -> null
        Snack.SavedOffline -> stringResource(R.string.shelf_snack_saved_offline)
        is Snack.BackOnline -> pluralStringResource(R.plurals.shelf_snack_back_online, value.sent, value.sent)
        is Snack.Claimed -> stringResource(R.string.shelf_snack_claimed, value.held, value.from, value.until)
        is Snack.Message -> value.message.text()
    }
    // Keyed on the snack value, so each new snack restarts the effect. showSnackbar suspends until
    // the message times out or is dismissed. Then dismissSnack clears the state so the same snack
    // can show again.
    LaunchedEffect(state.snack) {
        if (snackMessage != null) {
            snackState.showSnackbar(snackMessage, duration = SnackbarDuration.Short)
            vm.dismissSnack()
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = ShelfColors.Card) {
                // Only the Sync tab passes a real count. The other tabs pass 0, which TabItem
                // treats as no badge.
                TabItem(state, MainTab.Today, KhaiDIcons.home, stringResource(R.string.shelf_today), 0, vm)
                TabItem(state, MainTab.Report, KhaiDIcons.flag, stringResource(R.string.shelf_report_tab), 0, vm)
                TabItem(state, MainTab.Sync, KhaiDIcons.sync, stringResource(R.string.shelf_sync), state.syncBadge, vm)
                TabItem(state, MainTab.Me, KhaiDIcons.person, stringResource(R.string.shelf_me), 0, vm)
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackState, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        },
        containerColor = ShelfColors.Ground,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (state.tab) {
                MainTab.Today -> TodayScreen(state, vm)
                MainTab.Report -> ReportScreen(state, vm, hardwareScanner)
                MainTab.Sync -> SyncScreen(state, vm)
                MainTab.Me -> MeScreen(state, vm, languageController, version, deviceName, onOpenSettings, onLock, onSignOut)
            }
        }
    }
}

/**
 * Draws one bottom-bar entry, marks it selected when it matches the current tab, and asks the view
 * model to switch tabs on click.
 */
@Composable
private fun RowScope.TabItem(
    state: ShelfUiState,
    tab: MainTab,
    icon: ImageVector,
    label: String,
    badge: Int,
    model: ShelfViewModel,
) {
    val selected = state.tab == tab
    NavigationBarItem(
        selected = selected,
        onClick = { model.selectTab(tab) },
        icon = {
            if (badge > 0) {
                BadgedBox(badge = { Badge { Text(badge.toString()) } }) {
                    Icon(icon, contentDescription = null)
                }
            } else {
                Icon(icon, contentDescription = null)
            }
        },
        label = { Text(if (badge > 0) "$label ($badge)" else label) },
        modifier = Modifier.automationId("tab_${tab.name}"),
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = ShelfColors.OnTealContainer,
            selectedTextColor = ShelfColors.Text,
            indicatorColor = ShelfColors.TealContainer,
        ),
    )
}
