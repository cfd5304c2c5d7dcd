package com.garnevel.core.posui.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.DemoSignInSlot
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.designsystem.components.PinDots
import com.garnevel.core.designsystem.components.PinPad
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.Employee
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/**
 * Manager re-authentication modal. A cashier field and/or a supervisor field, both numeric [PinDots]+[PinPad].
 * Exactly ONE field is active at a time: select it, type digits into the shared pad. With both fields required
 * the user enters both PINs (tapping a chip to switch fields) before Approve enables. In demo mode a "sign in as"
 * slot under the pad types a roster PIN into the SELECTED field. Approval calls [onApprove] with the resolved
 * cashier + supervisor and the reason; failures are shown on the failed field. The controls are
 * [automationId]-tagged for scripted approval. Which PINs and whether a reason is needed come from [CancelAuthConfig].
 */
@Composable
fun ManagerAuthDialog(
    title: String,
    config: CancelAuthConfig,
    onResolveCashier: suspend (String) -> Employee?,
    onResolveSupervisor: suspend (String) -> Employee?,
    limiter: PinAttemptLimiter,
    reasonPresets: List<AuthReasonPreset> = emptyList(),
    onApprove: (cashier: Employee?, supervisor: Employee?, reason: String?) -> Unit,
    onDismiss: () -> Unit,
    demoRoster: (suspend (supervisor: Boolean) -> List<DemoRosterRow>)? = null,
) {
    // All modal state and logic lives in ManagerAuthState, so this body is UI-only.
    val state = rememberManagerAuthState(config, onResolveCashier, onResolveSupervisor, limiter, onApprove)
    val cashierPin = state.cashierPin
    val supervisorPin = state.supervisorPin
    val reason = state.reason
    val failed = state.failed
    val busy = state.busy
    val active = state.active
    val ready = state.ready
    val bothPins = state.bothPins

    // Approve needs the state to be ready, no resolve in flight, and no lockout. The pad is
    // disabled on the same busy/lockout conditions, so input stops while a check runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.automationId("managerAuthDialog"),
        confirmButton = {
            TextButton(
                onClick = { state.approve() },
                modifier = Modifier.automationId("btnManagerApprove"),
                enabled = ready && !busy && !limiter.lockedOut,
                content = ComposableSingletonsManagerAuthDialog.approveText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsManagerAuthDialog.cancelText) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The supervisor wording wins whenever a supervisor is required, including when
                // the cashier PIN is required too.
                Text(
                    stringResource(if (config.requireSupervisor) R.string.manager_auth_prompt_supervisor else R.string.manager_auth_prompt_cashier),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Chips appear only when both PINs are needed. A lone PIN gets a plain label
                // instead, and only when `config.required` is also set.
                if (bothPins) {
                    // Field selector: tapping a chip switches which PIN the shared pad fills — mutually exclusive,
                    // one active at a time. Each chip shows its own masked dot-count so you can see both entries at a glance.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both chips weigh 1f, so they split the row evenly. Tapping one only
                        // switches which field the pad fills; neither entered PIN is cleared.
                        PinChip(stringResource(R.string.manager_auth_cashier_pin), cashierPin.length, selected = active == ManagerAuthField.Cashier, error = failed == ManagerAuthField.Cashier, tag = "managerAuthCashierChip", modifier = Modifier.weight(1f)) { state.select(ManagerAuthField.Cashier) }
                        PinChip(stringResource(R.string.manager_auth_supervisor_pin), supervisorPin.length, selected = active == ManagerAuthField.Supervisor, error = failed == ManagerAuthField.Supervisor, tag = "managerAuthSupervisorChip", modifier = Modifier.weight(1f)) { state.select(ManagerAuthField.Supervisor) }
                    }
                } else if (config.required && (config.requireCashier || config.requireSupervisor)) {
                    // Single field — label it so a one-PIN prompt is unambiguous.
                    Text(stringResource(if (config.requireCashier) R.string.manager_auth_cashier_pin else R.string.manager_auth_supervisor_pin), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
                // With neither PIN required, no pad or dots are drawn and the dialog only asks for
                // a reason, if that is configured.
                if (config.requireCashier || config.requireSupervisor) {
                    // Any field other than Cashier shows the supervisor PIN, so a supervisor-only
                    // config reads the supervisor entry here.
                    val activePin = if (active == ManagerAuthField.Cashier) cashierPin else supervisorPin
                    // Dots go red only when the failed field is the one on display. A failure on
                    // the other field is flagged on its chip alone.
                    PinDots(filled = activePin.length, total = 6, error = failed == active)
                    PinPad(
                        onDigit = { state.digit(it) },
                        onDelete = { state.delete() },
                        enabled = !busy && !limiter.lockedOut,
                        tagPrefix = "managerAuthPin",
                        modifier = Modifier.fillMaxWidth().automationId("managerAuthPinPad"),
                    )
                    // Roster loader for the active field, re-keyed to `active` so it asks for supervisors when
                    // the supervisor field is selected; null when no demo roster is provided.
                    val demoRosterLoader = demoRoster?.let { build ->
                        remember(build, active) { suspend { build(active == ManagerAuthField.Supervisor) } }
                    }
                    // Demo sign-in quick-fill: types the chosen employee's PIN into the SELECTED field.
                    DemoSignInSlot(
                        roster = demoRosterLoader,
                        onDigit = { state.digit(it) },
                        onClear = { state.clear() },
                    )
                }
                if (config.requireReason && reasonPresets.isNotEmpty()) {
                    // Tap-fillable reason chips plus an "Other" chip that reveals a free-text field.
                    Text(stringResource(R.string.manager_auth_reason), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // "Other" is always appended last, and its literal value is what the selection
                    // check and the reason-field toggle below match on. A preset whose value is
                    // also "Other" would be treated as the Other chip. Example: 3 presets give 4
                    // options, so two full rows; 2 presets give 3 options, so the last row holds
                    // one chip plus a spacer.
                    val options = reasonPresets.map { stringResource(it.labelRes) to it.value } + (stringResource(R.string.manager_auth_reason_other) to "Other")
                    // Wrap as a 2-column grid so each chip gets a wide enough touch target; the labels ellipsize
                    // at the cell width.
                    options.chunked(2).forEach { rowOptions ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            rowOptions.forEach { (label, value) ->
                                // Selection = did you PICK this chip (not its text) → "Other" highlights even before you type (then the reason box shows).
                                val selected = if (value == "Other") state.otherPicked else state.pickedPreset == value
                                // Tag by the canonical VALUE (stable across locales); the localized label is the display only.
                                FilterChip(selected = selected, onClick = { state.pickPreset(value) }, label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }, modifier = Modifier.weight(1f).automationId("managerAuthReason_$value"))
                            }
                            // Keep a single-option final row the same width as the full two-column rows above
                            // (a lone chip would otherwise stretch to full width instead of falling in its column).
                            if (rowOptions.size == 1) Box(modifier = Modifier.weight(1f))
                        }
                    }
                    // The free-text box appears only after "Other" is picked. Picking a preset
                    // instead hides it.
                    if (state.otherPicked) {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { state.typeReason(it) },
                            label = ComposableSingletonsManagerAuthDialog.otherReasonLabel,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().automationId("managerAuthReason"),
                        )
                    }
                } else if (config.requireReason) {
                    // With no presets, the free-text reason field is always shown.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { state.typeReason(it) },
                        label = ComposableSingletonsManagerAuthDialog.reasonLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().automationId("managerAuthReason"),
                    )
                }
                when {
                    // Lockout wins over an invalid PIN in this `when`, so the invalid text and the
                    // tries-left count are hidden while locked out.
                    limiter.lockedOut -> Text(
                        stringResource(R.string.manager_auth_locked),
                        modifier = Modifier.automationId("managerAuthLocked"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // `failed` names the field whose PIN was rejected, and the message is worded
                    // for that field.
                    failed != null -> {
                        Text(
                            stringResource(if (failed == ManagerAuthField.Cashier) R.string.manager_auth_invalid_cashier else R.string.manager_auth_invalid_supervisor),
                            modifier = Modifier.automationId("managerAuthInvalid"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The tries-left count comes from the shared limiter, so it reflects
                        // attempts across both fields.
                        Text(stringResource(R.string.manager_auth_tries_left, limiter.triesLeft), modifier = Modifier.automationId("managerAuthTriesLeft"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/** Selectable field chip — shows its label and how many digits are entered so far. The selected one tints primary. */
@Composable
private fun PinChip(
    label: String,
    filled: Int,
    selected: Boolean,
    error: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The error tint overrides the selected tint, so a failed field reads red even while selected.
    val tint = when {
        error -> MaterialTheme.colorScheme.error
        selected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The background follows selection only, independent of the error tint on the label and dots.
    val container = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
    val shape = RoundedCornerShape(10.dp)
    // Order matters here. `clip` comes before `background` so the fill is rounded. `clickable`
    // comes before `padding` so the whole padded area takes taps and the ripple is clipped to the
    // shape.
    val tappable = modifier
        .clip(shape)
        .background(container)
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .automationId(tag)
    Column(modifier = tappable, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = tint, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.labelMedium)
        // `maxLength` 6 matches the main pad's dots, so a chip and the pad show the same capacity.
        PinDots(filled = filled, total = 6, error = error)
    }
}
