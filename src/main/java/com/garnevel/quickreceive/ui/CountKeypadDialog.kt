/*
 * Shows a modal number pad for entering one count and keeps the typed digits in a
 * CountKeypadBuffer held in Compose state. Each key, delete or clear press replaces that buffer
 * with the one the call returns. On every recomposition, once typing has started, the buffer's
 * value is checked against the target's limits. The result drives both the warning note and
 * whether Done is enabled. Done passes the value to target.apply and closes the dialog, while
 * Cancel and any dismiss request close it without applying.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garnevel.core.designsystem.components.MoneyKeypad
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.R

/**
 * Number pad dialog for entering a count for one keypad target; Done is
 * disabled while the entered value breaches the target's limits.
 */
@Composable
internal fun CountKeypadDialog(target: CountKeypadTarget, onDismiss: () -> Unit) {
    // Keying remember on target resets the buffer to target.initial whenever a different target is
    // shown, but keeps typed digits across recompositions for the same target.
    val buffer = remember(target) { mutableStateOf(CountKeypadBuffer(target.initial)) }
    // Before the first keystroke no breach is computed, so the prefilled initial value shows no
    // note and leaves Done enabled.
    val breach = if (buffer.value.started) target.limits.breach(buffer.value.value) else null
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.widthIn(max = 360.dp).padding(18.dp).automationId("countKeypad"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    target.caption,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    target.productName,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Surface(
                    color = MaterialTheme.colorScheme.background,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The display color stays dimmed until the buffer reports started, which sets
                    // a prefilled value apart from one the user typed.
                    Text(
                        text = buffer.value.shown,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                            .automationId("countKeypadValue"),
                        fontSize = 38.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.End,
                        color = if (buffer.value.started) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The note shows only while the current value breaks a limit and disappears as
                // soon as an edit brings it back in range.
                if (breach != null) LimitNote(target.limits, breach)
                // Each callback writes a new buffer into the state, which triggers recomposition
                // and rechecks the limits for the new value.
                MoneyKeypad(
                    onKey = { buffer.value = buffer.value.key(it) },
                    onDelete = { buffer.value = buffer.value.delete() },
                    modifier = Modifier.fillMaxWidth().automationId("countKeypadPad"),
                    onClear = { buffer.value = buffer.value.clear() },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WhiteButton(
                        label = stringResource(R.string.consignment_keypad_cancel),
                        icon = null,
                        modifier = Modifier.weight(1f).height(52.dp).automationId("countKeypadCancel"),
                        onClick = onDismiss,
                    )
                    // The weight of 1.4 makes Done wider than Cancel. Apply runs before onDismiss,
                    // so the target receives the value before the dialog is removed.
                    GradientButton(
                        label = stringResource(R.string.consignment_keypad_done),
                        icon = Icons.Filled.Check,
                        modifier = Modifier.weight(1.4f).height(52.dp).automationId("countKeypadDone"),
                        enabled = breach == null,
                        onClick = {
                            target.apply(buffer.value.value)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Maps a limit breach to a localized one-line message, styled in the error-container text color,
 * and shown under the value display.
 */
@Composable
private fun LimitNote(limits: CountLimits, breach: CountLimitBreach) {
    val text = when (breach) {
        // The ceiling message shows limits.max in plain form and falls back to an empty string
        // when no maximum is set.
        CountLimitBreach.AboveCeiling -> stringResource(
            R.string.consignment_keypad_limit_taken,
            limits.max?.plain() ?: "",
        )
        // A floor breach names the minimum only when it is positive. For example, a min of 3
        // yields the shelf message with "3", while a min of 0 yields the zero message.
        CountLimitBreach.BelowFloor -> if (limits.min.signum() > 0) stringResource(
            R.string.consignment_keypad_limit_shelf,
            limits.min.plain(),
        ) else stringResource(R.string.consignment_keypad_limit_zero)
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().automationId("countKeypadLimit"),
        fontSize = 12.sp,
        lineHeight = 16.sp,
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}
