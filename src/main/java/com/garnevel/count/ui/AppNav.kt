package com.garnevel.count.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.count.R
import com.garnevel.count.di.AppContainer
import com.garnevel.count.ui.count.CountScreen
import com.garnevel.count.ui.held.HeldScreen
import com.garnevel.count.ui.held.PostScreen
import com.garnevel.count.ui.pin.PinEntryScreen
import com.garnevel.count.ui.posted.PostedScreen
import com.garnevel.count.ui.session.SessionSetupScreen
import com.garnevel.count.ui.session.suggestedCountMode
import com.garnevel.count.ui.settings.SettingsScreen
import com.garnevel.count.ui.start.StartScreen
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** How often the start screen ticks while it is started. */
private const val START_TICK_MS = 30_000L

/**
 * The app's navigation graph: provisioning, PIN entry, start, held counts, posting, session
 * setup, counting, posted and settings.
 */
@Composable
fun AppNav(container: AppContainer, startProvisioned: Boolean) {
    val navController = rememberNavController()
    // The outbox's pending count, re-read whenever the container signals a completed drain.
    val pendingOutboxCount by produceState(initialValue = 0L, container) {
        // Read once before collecting so the badge is right before the first drain finishes.
        // Otherwise it would show 0 until then.
        refreshPendingCount(container)
        // collect suspends for as long as AppNav stays composed. A new container key cancels it
        // and restarts with the initial read.
        container.drainCompleted.collect { refreshPendingCount(container) }
    }
    // Cold start picks a branch on device state:
    //  - not provisioned                              -> provisioning
    //  - provisioned + a stock take in flight         -> count
    //  - provisioned + no stock take in flight        -> pin (pick the counter)
    val startDestination = when {
        // Provisioning is checked first, so an unprovisioned device never opens the count screen,
        // even if a session is stored.
        !startProvisioned -> "provisioning"
        container.countSessionStore.current() != null -> "count"
        else -> "pin"
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("provisioning") {
            // remember keeps one setup view model for this destination across recompositions.
            // Without it, each recomposition would build a fresh one and lose its state.
            val setupViewModel = remember { container.setupViewModel() }
            val setupState by setupViewModel.state.collectAsStateWithLifecycle()
            // On a provision transition (not every recomposition), move to the PIN screen and pop
            // provisioning, then clear the provisioned flag in the VM so it is handled only once.
            LaunchedEffect(setupState.provisioned) {
                if (setupState.provisioned) {
                    navController.navigate("pin") {
                        popUpTo("provisioning") { inclusive = true }
                    }
                    setupViewModel.onProvisionedHandled()
                }
            }
            SetupScreen(
                brand = stringResource(R.string.app_name),
                state = setupState,
                vm = setupViewModel,
                onSettings = { navController.navigate("settings") },
                languagePicker = { LanguagePicker(container.languageController) },
            )
        }
        composable("pin") {
            // With no stored credentials the store name is empty rather than null.
            val currentStoreName = container.provisioningStore.credentials()?.storeName.orEmpty()
            PinEntryScreen(
                vm = container.pinEntryViewModel,
                onOpenSettings = { navController.navigate("settings") },
                onSignedIn = { name, uuid ->
                    container.sessionSetupViewModel.begin(name, uuid)
                    navController.navigate("start") { popUpTo("pin") { inclusive = true } }
                },
                storeName = currentStoreName,
                updateController = container.updateController,
            )
        }
        composable("start") {
            val sessionSetupState by container.sessionSetupViewModel.state.collectAsStateWithLifecycle()
            val heldState by container.heldCountsViewModel.state.collectAsStateWithLifecycle()
            val activity by container.startViewModel.state.collectAsStateWithLifecycle()
            // Reload the per-store holding set every time the start screen is visited.
            LaunchedEffect(Unit) { container.heldCountsViewModel.load() }
            // While started, refresh the start state once, then tick it periodically so the
            // recent-sale banner updates without navigating away.
            val lifecycleOwner = LocalLifecycleOwner.current
            LaunchedEffect(lifecycleOwner) {
                // repeatOnLifecycle cancels the block when the screen drops below STARTED and runs
                // it again when it is started. So refresh runs on every return to the foreground,
                // and the loop never runs in the background.
                lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    container.startViewModel.refresh()
                    // This loop ends only when the lifecycle cancels it.
                    while (true) {
                        // The first tick comes 30_000 ms (30 s) after the refresh, then every 30 s
                        // after that.
                        delay(START_TICK_MS)
                        container.startViewModel.tick()
                    }
                }
            }
            StartScreen(
                storeName = container.provisioningStore.credentials()?.storeName.orEmpty(),
                staffName = sessionSetupState.employeeName,
                pendingOutboxCount = pendingOutboxCount,
                updateController = container.updateController,
                held = heldState.held,
                now = heldState.now,
                suggested = suggestedCountMode(
                    LocalDate.now(),
                    activity.recentSaleMinutes != null,
                ),
                inProgress = activity.inProgress,
                recentSaleMinutes = activity.recentSaleMinutes,
                onContinue = { progress ->
                    // Complete the scope from the in-flight stock take, then open the session screen.
                    container.sessionSetupViewModel.continueStockTake(progress)
                    navController.navigate("session")
                },
                onChoose = { mode ->
                    // Choose the mode and open the session setup screen.
                    container.sessionSetupViewModel.chooseMode(mode)
                    navController.navigate("session")
                },
                onOpenHeld = { navController.navigate("held") },
                onOpenSettings = { navController.navigate("settings") },
                onSignOut = {
                    // Leaving returns to the PIN screen.
                    navController.navigate("pin") { popUpTo("start") { inclusive = true } }
                },
                onSwitchStaff = {
                    // Re-authentication goes through the PIN screen.
                    navController.navigate("pin") { popUpTo("start") { inclusive = true } }
                },
            )
        }
        composable("held") {
            val currentStoreName = container.provisioningStore.credentials()?.storeName.orEmpty()
            HeldScreen(
                viewModel = container.heldCountsViewModel,
                storeName = currentStoreName,
                onBack = { navController.popBackStack() },
                onResume = { summary ->
                    // Resume the held count, then enter the counting screen.
                    container.sessionSetupViewModel.resume(summary.held) {
                        // The navigation runs only when resume invokes this callback. Popping
                        // "start" inclusive also removes "held", so Back from counting does not
                        // reopen the held list.
                        navController.navigate("count") { popUpTo("start") { inclusive = true } }
                    }
                },
                onPost = { summary ->
                    container.heldCountsViewModel.openPost(summary)
                    navController.navigate("post")
                },
            )
        }
        composable("post") {
            val vm = container.heldCountsViewModel
            PostScreen(
                viewModel = vm,
                // Dismiss returns to the held list; a successful post routes to the posted screen;
                // starting a new count lands on the start screen.
                onDismiss = { container.heldCountsViewModel.closePost(); navController.popBackStack() },
                onStartNewCount = { container.heldCountsViewModel.closePost(); navController.navigate("start") { popUpTo("start") { inclusive = true } } },
                onPosted = { container.heldCountsViewModel.closePost(); navController.navigate("posted") { popUpTo("start") } },
            )
        }
        composable("session") {
            val currentStoreName = container.provisioningStore.credentials()?.storeName.orEmpty()
            // Reading the produced state here recomposes this destination when the outbox count
            // changes.
            val currentPendingCount = pendingOutboxCount
            SessionSetupScreen(
                viewModel = container.sessionSetupViewModel,
                onOpenSettings = { navController.navigate("settings") },
                onConfirmed = {
                    navController.navigate("count") { popUpTo("start") { inclusive = true } }
                },
                storeName = currentStoreName,
                pendingBadgeCount = currentPendingCount,
                updateController = container.updateController,
                onSignOut = {
                    navController.navigate("pin") { popUpTo("start") { inclusive = true } }
                },
                onReauthenticate = {
                    // Re-authentication goes back to the PIN screen.
                    navController.navigate("pin") { popUpTo("start") { inclusive = true } }
                },
                onCancel = { navController.popBackStack() },
            )
        }
        composable("count") {
            CountScreen(
                viewModel = container.countViewModel,
                onOpenSettings = { navController.navigate("settings") },
                onSessionUsed = {
                    // Go to the posted screen while a posted scope is live, otherwise back to the
                    // PIN screen. The posted scope is not cleared here.
                    val destination = if (container.postedViewModel.hasScope) "posted" else "pin"
                    navController.navigate(destination) { popUpTo("count") { inclusive = true } }
                },
                // Back to the PIN screen, clearing the posted scope on the way out.
                onBackToPin = {
                    container.postedViewModel.clear()
                    navController.navigate("pin") { popUpTo("count") { inclusive = true } }
                },
                // Abandon is a local navigate back to the PIN screen, clearing the posted scope.
                onAbandon = {
                    container.postedViewModel.clear()
                    navController.navigate("pin") { popUpTo("count") { inclusive = true } }
                },
            )
        }
        composable("posted") {
            // state is a snapshot from the last composition. onDone sees the scope as of that
            // composition.
            val state = container.postedViewModel.state.collectAsStateWithLifecycle().value
            PostedScreen(
                vm = container.postedViewModel,
                storeName = container.provisioningStore.credentials()?.storeName.orEmpty(),
                // Count more, then open the counting screen on a cleared back stack.
                onCountMore = {
                    container.postedViewModel.countMore {
                        // popUpTo(0) inclusive clears the whole back stack, so "count" becomes the
                        // only entry and Back leaves the graph.
                        navController.navigate("count") { popUpTo(0) { inclusive = true } }
                    }
                },
                onDone = {
                    // With no employee selected, re-seed it from the posted session.
                    val posted = state.scope
                    if (container.sessionSetupViewModel.state.value.employeeName.isBlank() && posted != null) {
                        posted.session?.let { s ->
                            container.sessionSetupViewModel.begin(s.employeeName, s.employeeId)
                        }
                    }
                    container.postedViewModel.clear()
                    navController.navigate("start") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        composable("settings") {
            SettingsScreen(
                vm = container.settingsViewModel,
                onBack = { navController.popBackStack() },
                onDeviceReset = {
                    // Re-provision / swap store: re-trigger the provisioning flow.
                    navController.navigate("provisioning") { popUpTo(0) { inclusive = true } }
                },
            )
        }
    }
}

private suspend fun ProduceStateScope<Long>.refreshPendingCount(container: AppContainer) {
    // The outbox count is queried on the IO dispatcher so the read never blocks the main thread.
    // Assigning to value publishes the result to the produced state.
    value = withContext(Dispatchers.IO) { container.outbox.pendingCount() }
}
