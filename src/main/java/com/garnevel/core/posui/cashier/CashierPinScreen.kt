/*
 * Renders the cashier PIN sign-in screen purely from values the caller passes in; it keeps no PIN
 * state of its own. Key presses leave through onDigit, onBackspace and onClear, and the caller is
 * expected to update pinLength, pinError, busy and the other flags and recompose. PinPad lays out
 * a grid of PinKey buttons that call those callbacks, while PinDots only reflects how many digits
 * the caller reports. While busy, the keypad is swapped for a spinner, and the demo sign-in slot
 * shares the same digit and clear callbacks.
 */
package com.garnevel.core.posui.cashier

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.UpdateBanner
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.AppVersionLine
import com.garnevel.core.designsystem.components.DemoSignInSlot
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/**
 * Cashier PIN sign-in. Takes plain values + callbacks; the caller supplies the
 * greeting and reacts to key presses.
 */
@Composable
fun CashierPinScreen(
    greeting: String,
    orgName: String,
    storeName: String,
    pinLength: Int,
    pinError: Boolean,
    tillOpenElsewhere: Boolean,
    busy: Boolean,
    updateController: UpdateController,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    // When true, a syncing note is shown under the invalid-PIN message.
    syncing: Boolean = false,
    modifier: Modifier = Modifier,
    // Optional roster loader for demo sign-in.
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
) {
    // Vertical scrolling lets the whole stack, keypad included, stay reachable on screens too
    // short to fit it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Update reminder and progress banner driven by the update controller.
        UpdateReminderHost(controller = updateController)
        UpdateBanner(controller = updateController)

        // An empty org or store name skips its Text entirely, so no blank line is left behind.
        if (orgName.isNotEmpty()) {
            Text(orgName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        if (storeName.isNotEmpty()) {
            Text(
                storeName,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.size(12.dp))

        Text(greeting, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.cashier_enter_your_pin),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.size(16.dp))

        // Only the digit count is passed down, so the entered PIN itself never reaches this
        // screen.
        PinDots(filled = pinLength, error = pinError)
        // The syncing note sits inside this branch, so syncing = true with pinError = false shows
        // nothing.
        if (pinError) {
            Spacer(Modifier.size(8.dp))
            Text(
                stringResource(R.string.cashier_invalid_pin),
                color = MaterialTheme.colorScheme.error,
            )
            // Extra note explaining the rejection while syncing.
            if (syncing) {
                Text(
                    stringResource(R.string.cashier_pin_syncing),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.automationId("pinSyncing"),
                )
            }
        }
        // This message does not depend on pinError, so the invalid-PIN and till-open messages can
        // both appear at once.
        if (tillOpenElsewhere) {
            Spacer(Modifier.size(8.dp))
            Text(
                stringResource(R.string.cashier_till_open_elsewhere),
                color = MaterialTheme.colorScheme.error,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.automationId("tillOpenElsewhere"),
            )
        }
        Spacer(Modifier.size(24.dp))

        // While busy the keypad is not composed, so no key press can reach the callbacks through
        // it; the demo slot below is still composed either way.
        if (busy) {
            CircularProgressIndicator()
        } else {
            PinPad(onDigit = onDigit, onBackspace = onBackspace, onClear = onClear)
        }

        Spacer(Modifier.size(20.dp))
        // Demo sign-in slot; reuses the keypad's digit and clear callbacks.
        DemoSignInSlot(roster = demoRoster, onDigit = onDigit, onClear = onClear)

        Spacer(Modifier.size(12.dp))
        AppVersionLine(Modifier.automationId("appVersion"))
    }
}

@Composable
private fun PinDots(filled: Int, error: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Always draws six dots, and dot i counts as filled when i < filled. For example, filled =
        // 4 colours dots 0 to 3 and leaves dots 4 and 5 neutral; a value of 6 or more fills all
        // six, and 0 or less fills none.
        repeat(6) { i ->
            val color = when {
                // This empty check comes before the error check, so an error only recolours filled
                // dots and empty dots stay neutral.
                i >= filled -> MaterialTheme.colorScheme.surfaceVariant
                error -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            }
            Box(
                Modifier
                    .size(16.dp)
                    .background(color, shape = androidx.compose.foundation.shape.CircleShape),
            )
        }
    }
}

@Composable
private fun PinPad(onDigit: (String) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Digits run 1 to 9 across three rows, top to bottom, and each key passes its own label
        // string to onDigit.
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Automation ids follow the label, so the 7 key gets "pin-7".
                row.forEach { k -> PinKey(label = k, id = "pin-$k", onClick = { onDigit(k) }) }
            }
        }
        // The bottom row puts clear and backspace on either side of 0; those two callbacks are
        // passed straight through rather than wrapped.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            PinKey(label = "✕", id = "pin-clear", onClick = onClear)
            PinKey(label = "0", id = "pin-0", onClick = { onDigit("0") })
            PinKey(label = "⌫", id = "pin-back", onClick = onBackspace)
        }
    }
}

@Composable
private fun PinKey(label: String, id: String, onClick: () -> Unit) {
    // Every key is a fixed 72 dp circle, and the whole circle is the click target.
    Surface(
        modifier = Modifier
            .size(72.dp)
            .clickable(onClick = onClick)
            .automationId(id),
        shape = androidx.compose.foundation.shape.CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 1.dp,
    ) {
        // The Box centres the label inside the circular Surface.
        Box(contentAlignment = Alignment.Center) {
            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
    }
}
