/*
 * Draws the PIN sign-in screen from the view model's state flow and sends digit, delete and clear
 * presses back to the view model. The pad only gets the PIN's length, the status text and the
 * tries-left count, and never the digits themselves. When the state reports a finished sign-in,
 * the view model is told first and then the caller gets the resolved name and id. The footer holds
 * the unattributed-continue button and a settings button, and update UI appears only when a
 * controller is passed in.
 */
package com.garnevel.count.ui.pin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.KhaiDUpdateStrip
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.KhaiDPinScreen
import com.garnevel.count.R
import com.garnevel.count.ui.automationId

import java.util.UUID

/** PIN entry screen; reports the signed-in employee through [onSignedIn]. */
@Composable
fun PinEntryScreen(
    vm: PinEntryViewModel,
    onOpenSettings: () -> Unit,
    onSignedIn: (employeeName: String, employeeId: UUID?) -> Unit,
    versionBadge: @Composable () -> Unit = {},
    // Active store name, shown on the PIN screen.
    storeName: String = "",
    // When set, shows the in-app update reminder and update strip.
    updateController: UpdateController? = null,
) {
    // Collection stops while the lifecycle is below STARTED. Each new state value recomposes this
    // screen.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Hand a completed sign-in to the caller once.
    LaunchedEffect(state.signedIn) {
        // The effect restarts only when signedIn changes, so a true, then false, then true
        // sequence reports the sign-in again.
        if (state.signedIn) {
            // The view model is notified before the caller's callback runs.
            vm.onSignedInHandled()
            onSignedIn(state.resolutionName, state.resolutionEmployeeId)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
        // Copied to a local so the null check below smart-casts it for stringResource.
        val messageId = state.chrome
        val message = when {
            // Loading wins over any chrome message: with loading true and an error id in chrome,
            // only the checking text shows.
            state.loading -> stringResource(R.string.pin_checking)
            // The tries-left message is not shown as text; the count goes through triesLeft.
            messageId != null && messageId != R.string.pin_tries_left ->
                stringResource(messageId)
            else -> null
        }

        // The digits stay in the view model; the pad draws its dots from pinLength alone.
        KhaiDPinScreen(
            appMark = painterResource(R.drawable.khaid_app_mark),
            appName = stringResource(R.string.app_name),
            headerSubtitle = storeName,
            title = stringResource(R.string.pin_title),
            pinLength = state.pin.length,
            onDigit = vm::onDigit,
            onBackspace = vm::onDelete,
            onClear = vm::onClear,
            enabled = state.padEnabled,
            isError = state.error,
            triesLeft = state.triesLeft,
            statusMessage = message,
            demoRoster = vm.demoRoster(),
            footer = {
                Column {
                    // Offered only while state.offerUnattributed is true.
                    if (state.offerUnattributed) {
                        // The label comes from a singleton holder instead of an inline lambda.
                        TextButton(
                            onClick = vm::continueUnattributed,
                            modifier = Modifier.fillMaxWidth().automationId("pinUnattributed"),
                            content = ComposableSingletonsPinEntryScreenKt.continueUnattributedLabel,
                        )
                    }
                    // The settings button shows in every state, even while the pad is disabled.
                    IconButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.automationId("settingsLink"),
                    ) { ComposableSingletonsPinEntryScreenKt.settingsIcon() }
                }
            },
            modifier = Modifier.automationId("pinScreen"),
            topStrip = updateController?.let { c ->
                {
                    // Only reached when an updateController is given; otherwise topStrip is null
                    // and no update UI shows.
                    UpdateReminderHost(c)
                    KhaiDUpdateStrip(c, Modifier.padding(horizontal = 16.dp))
                }
            },
        )

        // This box and the two after it are 1dp boxes that only carry automation ids. They sit at
        // the top-start corner of the outer Box, over the PIN screen.
        androidx.compose.foundation.layout.Box(
            Modifier.size(1.dp).automationId("pinDots"),
        )
        androidx.compose.foundation.layout.Box(
            Modifier.size(1.dp).automationId("pinPad"),
        )
        androidx.compose.foundation.layout.Box(
            Modifier.size(1.dp).automationId("pinMessage"),
        )
    }
}
