package com.garnevel.core.appupdate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.UpdateReminder

/**
 * Drives the persistent update reminder.
 */
@Composable
fun UpdateReminderHost(controller: UpdateController) {
    // Without self-updates, no state is collected and no effects start.
    if (!controller.selfUpdates) return
    val activeReminder by controller.reminder.collectAsStateWithLifecycle()
    val pending by controller.pendingManifest.collectAsStateWithLifecycle()
    // rememberSaveable keeps an open sheet open across configuration changes, so the reminder is
    // not started a second time.
    var sheetOpen by rememberSaveable { mutableStateOf(false) }
    // Read the live sheet visibility inside the onDispose (via rememberUpdatedState) so a sheet
    // that already closed doesn't release the reminder again.
    val sheetOpenNow by rememberUpdatedState(sheetOpen)

    // React to reminder changes (initial state and every re-emission). While the sheet is open,
    // keep holding the reminder, or release it and close the sheet once there is no pending update.
    //
    // While the sheet is closed, enforce the reminder on Enforce and open the sheet on Ask, but only
    // when `beginReminder()` succeeds.
    LaunchedEffect(activeReminder, sheetOpen, pending) {
        if (sheetOpen) {
            if (pending == null) {
                controller.releaseReminder()
                // Clearing sheetOpen restarts this effect, which then takes the closed branch and
                // evaluates activeReminder again.
                sheetOpen = false
            } else {
                controller.holdReminder()
            }
        } else {
            when (activeReminder) {
                is UpdateReminder.Ask -> if (controller.beginReminder()) sheetOpen = true
                UpdateReminder.Enforce -> controller.enforceReminder()
                UpdateReminder.None -> Unit
            }
        }
    }

    // Release the reminder if the host leaves composition while the sheet is open.
    DisposableEffect(controller) { onDispose { if (sheetOpenNow) controller.releaseReminder() } }

    if (sheetOpen) {
        // Dismissal sets sheetOpen to false, so the onDispose release is skipped afterwards.
        UpdateSheet(
            controller = controller,
            onDismiss = {
                controller.dismissReminder()
                sheetOpen = false
            },
            true,
        )
    }
}
