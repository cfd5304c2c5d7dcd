/*
 * Renders the locked cashier PIN screen as one centered, scrolling column inside LiteScaffold,
 * without holding any PIN state of its own. The caller owns the entered digits and reports only
 * their count through pinLength, which PinDots turns into six circles. The flags pinError,
 * syncing, tillOpenElsewhere and busy decide which message lines appear and whether the pad or a
 * spinner shows. The pad and the demo sign-in slot feed the same onDigit and onClear callbacks,
 * and the update reminder and banner appear only when an UpdateController is passed.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
 * Locked cashier PIN pad surface, with the demo sign-in slot, an optional
 * settings door and the app version below the pad.
 */
@Composable
fun LiteCashierPin(
    greeting: String,
    orgName: String,
    storeName: String,
    pinLength: Int,
    pinError: Boolean,
    tillOpenElsewhere: Boolean,
    busy: Boolean,
    updateController: UpdateController?,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    /** Shows a syncing hint under the invalid-PIN line. */
    syncing: Boolean = false,
    modifier: Modifier = Modifier,
    /** Loads the demo roster; null when unavailable. */
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
    /** Opens device settings. Null hides the door. */
    onSettings: (() -> Unit)? = null,
) {
    LiteScaffold {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Inset all sides.
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LiteBrandMark(Modifier.size(88.dp))

            // Both update composables share one controller, so a null controller drops the
            // reminder and the banner together.
            if (updateController != null) {
                UpdateReminderHost(controller = updateController)
                UpdateBanner(controller = updateController)
            }

            // An empty greeting or organisation name is skipped outright, so neither leaves a
            // blank line or takes space in the column.
            if (greeting.isNotEmpty()) {
                Text(greeting, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            if (orgName.isNotEmpty()) {
                Text(orgName, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Spacer(Modifier.size(12.dp))
            // The store name is always rendered, even when empty, unlike the greeting and
            // organisation lines above.
            Text(storeName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.cashier_enter_your_pin),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.size(16.dp))
            PinDots(filledCount = pinLength, hasError = pinError)

            if (pinError) {
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.cashier_invalid_pin), color = MaterialTheme.colorScheme.error)
                // The syncing hint sits inside the error branch, so syncing set while pinError is
                // false shows nothing.
                if (syncing) {
                    Text(
                        stringResource(R.string.cashier_pin_syncing),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.automationId("pinSyncing"),
                    )
                }
            }
            // This check is separate from pinError, so the invalid-PIN line and this till warning
            // can appear together.
            if (tillOpenElsewhere) {
                Spacer(Modifier.size(8.dp))
                Text(
                    stringResource(R.string.cashier_till_open_elsewhere),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.automationId("tillOpenElsewhere"),
                )
            }

            Spacer(Modifier.size(24.dp))
            // The spinner takes the pad's place, so no keys can be tapped here while busy, but the
            // demo sign-in slot below is still rendered with onDigit and onClear.
            if (busy) {
                CircularProgressIndicator()
            } else {
                // The pad is hidden outright while busy.
                LitePinPad(
                    onKey = onDigit,
                    onDelete = onBackspace,
                    modifier = Modifier.fillMaxWidth().widthIn(max = 340.dp),
                    onClear = onClear,
                    mode = LitePadMode.Pin,
                )
            }

            Spacer(Modifier.size(20.dp))
            // Receives the pad's own onDigit and onClear, so anything it enters reaches the caller
            // through the same callbacks as typed keys.
            DemoSignInSlot(roster = demoRoster, onDigit = onDigit, onClear = onClear)

            if (onSettings != null) {
                TextButton(onClick = onSettings, modifier = Modifier.automationId("pinSettings")) {
                    Text(stringResource(R.string.settings_open_intent))
                }
            }

            // App version at the bottom of the column.
            Spacer(Modifier.size(12.dp))
            AppVersionLine(
                modifier = Modifier.automationId("appVersion"),
            )
        }
    }
}

/** Row of six PIN progress circles; filled when the matching digit is in. */
@Composable
private fun PinDots(filledCount: Int, hasError: Boolean) {
    // One accent colours both the filled circles and the outlines of the empty ones, so an error
    // recolours the whole row at once.
    val accent = if (hasError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // The row always has six circles, whatever pinLength is: pinLength 4 fills indices 0 to 3
        // and outlines 4 and 5, zero or a negative count leaves all six outlined, and 8 fills all
        // six with no extra circles.
        for (i in 0 until 6) {
            val filled = i < filledCount
            // A filled circle gets the solid accent with no border, while an empty one gets a
            // surfaceVariant fill with a 1.5 dp accent outline.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(if (filled) accent else MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    .then(if (!filled) Modifier.border(1.5.dp, accent, CircleShape) else Modifier),
            )
        }
    }
}
