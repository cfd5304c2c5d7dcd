package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.core.posui.R
import kotlinx.coroutines.launch

/**
 * The country-change confirmation. The PIN is checked by [submit]; a wrong PIN clears what was
 * typed so the rejection reads as an answer, and the dialog stays open for another try.
 */
@Composable
private fun OwnerPinDialog(
    onDismiss: () -> Unit,
    submit: suspend (String) -> ShopCountryChange,
    onDone: () -> Unit,
) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(stringResource(R.string.lite_change_country)) },
        text = {
            Column {
                Text(stringResource(R.string.lite_country_confirm_body), color = LiteTheme.Color.TextSecondary)
                Spacer(Modifier.height(12.dp))
                // The last error stays on screen until the user types, since onValueChange clears
                // it.
                error.value?.let {
                    Text(stringResource(it), color = LiteTheme.Color.Danger)
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = {
                        pin.value = it
                        error.value = null
                    },
                    label = { Text(stringResource(R.string.lite_pin_hint)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pin.value.isBlank()) {
                        // A blank PIN is rejected here and never reaches submit.
                        error.value = R.string.lite_country_need_pin
                    } else {
                        // Set before launching, so a second tap cannot submit the PIN twice and
                        // the dialog cannot be dismissed while the check is still running.
                        busy.value = true
                        // This scope belongs to the dialog's composition, so a check still running
                        // when the dialog leaves the screen is cancelled with it.
                        scope.launch {
                            val change = submit(pin.value)
                            // Cleared before the outcome is handled, so a failed attempt leaves
                            // the buttons enabled for another try.
                            busy.value = false
                            when (change) {
                                ShopCountryChange.Done -> onDone()
                                ShopCountryChange.WrongPin -> {
                                    // Only a wrong PIN clears the field; the other outcomes keep
                                    // what was typed.
                                    pin.value = ""
                                    error.value = R.string.lite_country_wrong_pin
                                }
                                // The dialog stays open on every outcome except Done; only the
                                // message changes.
                                ShopCountryChange.TooMany -> error.value = R.string.lite_country_too_many
                                is ShopCountryChange.Refused -> error.value = R.string.lite_country_refused
                                ShopCountryChange.Failed -> error.value = R.string.lite_country_failed
                            }
                        }
                    }
                },
                enabled = !busy.value,
            ) { Text(stringResource(R.string.lite_country_apply)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text(stringResource(R.string.lite_deactivate_cancel)) }
        },
    )
}
