package com.garnevel.feature.waiter.ui.pin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.KhaiDUpdateStrip
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.KhaiDPinScreen
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.feature.waiter.R
import com.garnevel.feature.waiter.ui.automationId
import kotlinx.coroutines.delay

/** Settings icon for the waiter PIN screen: Khai'd sliders glyph. */
val waiterSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = KhaiDIcons.sliders,
        contentDescription = stringResource(com.garnevel.core.designsystem.R.string.khaid_settings),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Waiter PIN sign-in. Shows the update reminder and update strip below the header. */
@Composable
fun WaiterPinScreen(
    vm: WaiterPinViewModel,
    appMark: Painter,
    appName: String,
    version: String,
    headerSubtitle: String,
    updateController: UpdateController,
    onOpenSettings: () -> Unit,
    onSignedIn: () -> Unit,
    /** Loads a demo roster for the PIN screen; null when there is none. */
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.onAppear() }
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) {
            // The sign-in is marked handled before navigating, because the effect is keyed on
            // signedIn and would otherwise navigate again if it ran with the flag still true.
            vm.onSignedInHandled()
            onSignedIn()
        }
    }
    // Poll the lockout every 250 ms while locked; stops itself when it clears.
    LaunchedEffect(state.locked) {
        // Reads the live state instead of the captured state.locked, so the loop ends as soon as
        // the view model clears the lock, not only when this effect restarts.
        while (vm.state.value.locked) {
            delay(250)
            // Each tick lets the view model re-check the cooldown, so a lockout ends within about
            // 250 ms of expiring.
            vm.onCooldownElapsed()
        }
    }
    KhaiDPinScreen(
        appMark = appMark,
        appName = appName,
        headerSubtitle = headerSubtitle,
        title = stringResource(R.string.waiter_pin_title),
        pinLength = state.pinLength,
        onDigit = vm::onDigit,
        onBackspace = vm::onBackspace,
        onClear = vm::onClear,
        modifier = Modifier.automationId("pinScreen"),
        enabled = state.padEnabled,
        isError = state.error,
        triesLeft = state.triesLeft,
        version = version,
        headerAction = {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.automationId("settingsLink"),
                ) { waiterSettingsIcon() }
            }
        },
        // The lockout notice takes precedence over the missing-roster hint in the single notice slot.
        statusMessage = when {
            state.locked -> stringResource(R.string.waiter_pin_locked)
            state.noRoster -> stringResource(R.string.waiter_pin_no_roster)
            else -> null
        },
        topStrip = {
            UpdateReminderHost(controller = updateController)
            KhaiDUpdateStrip(updateController, Modifier.padding(horizontal = 16.dp))
        },
        demoRoster = demoRoster,
    )
}
