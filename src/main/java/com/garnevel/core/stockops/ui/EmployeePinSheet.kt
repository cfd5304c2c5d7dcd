package com.garnevel.core.stockops.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.DemoSignInSlot
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.designsystem.components.PinPad
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.stockops.automationId
import com.garnevel.core.stockops.VerifiedEmployee

import kotlinx.coroutines.launch

/**
 * The employee-PIN sheet.
 *
 * It collects a six-digit PIN, hands it to [resolve], and trusts only the resolver's
 * [PinResolution.Proven] verdict. Whether the proved employee may act is then checked
 * against [capability].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmployeePinSheet(
    title: String,
    caption: String,
    limiter: PinAttemptLimiter,
    strings: PinSheetStrings,
    capability: PinCapability,
    resolve: suspend (String) -> PinResolution,
    onDismiss: () -> Unit,
    unavailableLabel: String? = null,
    onUnavailable: (() -> Unit)? = null,
    onVerified: (VerifiedEmployee, pin: String) -> Unit,
    /** Optional demo roster surfaced through the sign-in slot. */
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
    demoRosterNote: String? = null,
) {
    var pin by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var refused by remember { mutableStateOf(false) }
    /** Non-null when the PIN was right but its owner may not do this — names them. */
    var notAllowed by remember { mutableStateOf<String?>(null) }
    var unreachable by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun onPinDigit(digit: String) {
        // Ignoring taps while checking, locked out or already full means only one resolve runs per
        // attempt and the row never exceeds PIN_LENGTH digits.
        if (checking || limiter.lockedOut || pin.length >= PIN_LENGTH) return
        // A new digit clears the previous outcome, so at most one of refused, notAllowed and
        // unreachable is set when the status line is drawn.
        refused = false
        notAllowed = null
        unreachable = false
        pin += digit
        if (pin.length < PIN_LENGTH) return
        val attempt = pin // capture — the row is cleared for the next try
        checking = true
        scope.launch {
            // A throwing resolver is treated exactly like an unreachable resolver.
            val resolution = runCatching { resolve(attempt) }
                .getOrElse { PinResolution.Unreachable }
            // Every outcome re-enables input and empties the row; the attempt itself survives only
            // in the captured value.
            checking = false
            pin = ""
            // "Proven" is not "authorised": the resolution carries the row, and
            // THIS surface decides whether that role may perform this capability.
            val employee = (resolution as? PinResolution.Proven)?.employee
            val cap = when (capability) {
                PinCapability.RecordPayment -> employee?.canRecordPayment
                PinCapability.Receive -> employee?.canReceive
            }
            // cap is a nullable Boolean, so only an explicit true authorises; a missing employee
            // leaves it null.
            if (employee != null && cap == true) {
                limiter.recordSuccess()
                onVerified(employee, attempt)
            } else if (employee != null) {
                // The PIN is RIGHT — name the employee so they are not reading a
                // false "wrong PIN", and do not burn a try on a correct pin; nor reset
                // the count, or an own PIN between guesses would lift the lockout.
                notAllowed = employee.name
            } else if (resolution is PinResolution.Unreachable) {
                // Never claim "wrong PIN" for something else's failure — and do not
                // burn one of the local attempts on it either.
                unreachable = true
            } else {
                // A wrong PIN counts against the limiter.
                limiter.recordFailure()
                refused = true
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // With two digits entered and PIN_LENGTH 6 this shows "**----".
            Text(
                text = "*".repeat(pin.length) + "-".repeat(PIN_LENGTH - pin.length),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
            )

            // Status line under the PIN row; a spacer keeps the layout steady when idle.
            when {
                // Branch order matters: lockout outranks everything, and a running check hides the
                // previous result.
                limiter.lockedOut -> Message(strings.lockedOut, error = true)
                checking -> {
                    // The indicator matches the idle spacer's 18 dp so the pad below does not
                    // shift.
                    CircularProgressIndicator(modifier = Modifier.height(18.dp))
                    Message(strings.checking, error = false)
                }
                // The delegated state property cannot be smart-cast, hence the non-null assertion
                // after the check.
                notAllowed != null -> Message(strings.notAllowed(notAllowed!!), error = true)
                unreachable -> Message(strings.unreachable, error = true)
                refused -> Message(strings.triesLeft(limiter.triesLeft), error = true)
                else -> Spacer(modifier = Modifier.height(18.dp))
            }

            PinPad(
                onDigit = ::onPinDigit,
                onDelete = { if (!checking) pin = pin.dropLast(1) },
                enabled = !checking && !limiter.lockedOut,
                tagPrefix = "settlement-pin",
            )

            // Demo entries feed digits through onPinDigit, so they pass the same guards, limiter
            // and capability check as the keypad.
            DemoSignInSlot(
                demoRoster,
                ::onPinDigit,
                { if (!checking) pin = "" },
                note = demoRosterNote,
            )

            // The fallback button appears only after an unreachable resolver, and only when both
            // its label and callback are supplied.
            if (unreachable && onUnavailable != null && unavailableLabel != null) {
                TextButton(
                    onClick = onUnavailable,
                    modifier = Modifier.automationId("pinUnavailable"),
                ) { Text(unavailableLabel) }
            }
        }
    }
}

@Composable
private fun Message(text: String, error: Boolean) {
    Text(
        text,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

private const val PIN_LENGTH = 6
