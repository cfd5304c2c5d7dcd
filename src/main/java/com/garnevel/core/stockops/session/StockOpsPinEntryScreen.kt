package com.garnevel.core.stockops.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.KhaiDPinScreen
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.stockops.R
import com.garnevel.core.stockops.automationId

/**
 * The Stock Ops keypad-PIN gate, rendered in the Khai-D PIN-dial wrapper driven by
 * [PinEntryUiState]. The unattributed escape hatch rides the wrapper's `footer`.
 *
 * [onOpenSettings] is an optional parameter (default: no-op settings); the ready
 * message shows [storeName], falling back to [orgName] when the store name is blank.
 *
 * [topStrip] is an optional region passed through to the wrapper; it is null by default.
 */
@Composable
fun StockOpsPinEntryScreen(
    state: PinEntryUiState,
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onContinueUnattributed: (() -> Unit)?,
    appMark: Painter,
    appName: String,
    onOpenSettings: () -> Unit = {},
    onAppear: () -> Unit = {},
    orgName: String = "",
    storeName: String = "",
    modifier: Modifier = Modifier,
    topStrip: (@Composable () -> Unit)? = null,
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
) {
    // One-shot effect that fires the caller's onAppear when the screen appears.
    LaunchedEffect(Unit) { onAppear() }

    // The mutually-exclusive subtitle: a lockout suppresses the tries-left line,
    // which is shown separately via errorTriesLeft.
    val messageId = state.messageId
    // A lockout wins even when messageId is the wrong-PIN message, so the tries count is never
    // shown alongside the locked text.
    val showTries = !state.locked && messageId == R.string.entry_pin_wrong
    val subtext =
        when {
            // Locked is checked first, so any pending messageId is hidden while the lockout lasts.
            state.locked -> androidx.compose.ui.res.stringResource(R.string.entry_pin_locked)
            // The wrong-PIN message is left out here because errorTriesLeft carries it; any other
            // message becomes the subtitle.
            messageId != null && !showTries -> androidx.compose.ui.res.stringResource(messageId)
            else -> null
        }
    // The keypad is disabled while a check runs, so digits cannot be added mid-check. hasError
    // stays true for every message, including ones with no tries line.
    KhaiDPinScreen(
        appMark = appMark,
        appName = appName,
        headerSubtitle = if (storeName.isBlank()) orgName else storeName,
        title =
            androidx.compose.ui.res.stringResource(
                R.string.entry_pin_receive_title,
            ),
        pinLength = state.pinLength,
        onDigit = onDigit,
        onBackspace = onDelete,
        onClear = onClear,
        modifier = modifier.automationId("entryPinScreen"),
        enabled = !state.checking,
        isError = state.locked || messageId != null,
        triesLeft = if (showTries) state.triesLeft else null,
        headerAction = {
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.size(44.dp).automationId("settingsButton"),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Settings,
                    contentDescription =
                        androidx.compose.ui.res.stringResource(
                            R.string.cd_settings,
                        ),
                )
            }
        },
        topStrip = topStrip,
        footer = {
            StockOpsPinFooter(state, onContinueUnattributed)
        },
        statusMessage = subtext,
        demoRoster = demoRoster,
        demoRosterNote =
            androidx.compose.ui.res.stringResource(
                com.garnevel.core.designsystem.R.string.demo_roster_online_only,
            ),
    )
}

/**
 * Footer under the keypad: a spinner while checking, then the unattributed escape hatch when
 * allowed.
 */
@Composable
private fun StockOpsPinFooter(
    state: PinEntryUiState,
    onContinueUnattributed: (() -> Unit)?,
) {
    // The escape hatch is offered only when the state allows unattributed entry
    // (offerUnattributed) and a handler was supplied.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This pairs with the keypad being disabled for the same flag, so the user can see why
        // input is ignored.
        if (state.checking) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
        // This does not depend on checking, so the spinner and the button can appear together and
        // the button stays tappable during a check.
        if (state.offerUnattributed && onContinueUnattributed != null) {
            TextButton(
                onClick = onContinueUnattributed,
                modifier = Modifier.automationId("entryPinUnattributed"),
            ) {
                Text(
                    androidx.compose.ui.res.stringResource(
                        R.string.entry_continue_unattributed,
                    ),
                )
            }
        }
    }
}
