package com.garnevel.shelf.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.KhaiDPinScreen
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.stockops.automationId
import com.garnevel.core.stockops.session.PinEntryUiState
import com.garnevel.shelf.R
import com.garnevel.core.designsystem.R as DesignR
import com.garnevel.core.stockops.R as StockopsR

/**
 * Shelf PIN entry screen built on the shared cluster PinScreen ([KhaiDPinScreen]). Stateless: the
 * PIN length, lockout, tries left and checking state all come from [state]; input is reported
 * through the callbacks.
 *
 * [topStrip] is placed in the cluster's banner slot and [demoRoster] is passed through to the
 * cluster's demo roster.
 */
@Composable
fun ShelfPinScreen(
    state: PinEntryUiState,
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    appMark: Painter,
    appName: String,
    storeName: String,
    onOpenSettings: () -> Unit,
    onAppear: () -> Unit,
    topStrip: (@Composable () -> Unit)? = null,
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
) {
    // Keyed on Unit, so onAppear runs once each time the screen enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { onAppear() }

    // A lockout takes precedence; a wrong-PIN message is shown as tries left instead of as text.
    val message = when {
        state.locked -> stringResource(StockopsR.string.entry_pin_locked)
        // Any other message id is shown as text. The !! is needed because the null check on a
        // property of state does not smart-cast it.
        state.messageId != null && state.messageId != StockopsR.string.entry_pin_wrong ->
            stringResource(state.messageId!!)
        else -> null
    }
    // Input is disabled while a check runs. isError stays true for a wrong PIN even though message
    // is null, so the error styling still shows next to the tries-left count.
    KhaiDPinScreen(
        appMark = appMark,
        appName = appName,
        headerSubtitle = storeName,
        title = stringResource(R.string.shelf_pin_title),
        pinLength = state.pinLength,
        onDigit = onDigit,
        onBackspace = onDelete,
        onClear = onClear,
        modifier = Modifier.automationId("entryPinScreen"),
        enabled = !state.checking,
        isError = state.locked || state.messageId != null,
        triesLeft = if (!state.locked && state.messageId == StockopsR.string.entry_pin_wrong) state.triesLeft else null,
        headerAction = {
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.size(44.dp).automationId("settingsButton"),
                content = { Icon(Icons.Filled.Settings, contentDescription = null) },
            )
        },
        topStrip = topStrip,
        footer = {
            if (state.checking) {
                // The full-width Box centres the small indicator in the slot. When not checking,
                // the slot emits nothing.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        },
        statusMessage = message,
        demoRoster = demoRoster,
        demoRosterNote = stringResource(DesignR.string.demo_roster_online_only),
    )
}
