/*
 * The shop-country page reads the shop's country status from the back office and, when a move is
 * offered, changes it behind an owner-PIN dialog. LiteShopCountrySection holds the fetched status,
 * a failure flag, a dialog-open flag and a moved flag. Its LaunchedEffect is keyed on the link
 * target and the moved flag, so the one switch of moved from false to true after a successful
 * change triggers exactly one fresh read. The dialog gets a submit lambda bound to that target and
 * the PIN country, and only a Done result comes back through onDone.
 */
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import com.garnevel.core.posui.automationId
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
    // The typed PIN lives only in this dialog's remembered state and is cleared only on a WrongPin
    // answer.
    val pin = remember { mutableStateOf("") }
    // Holds a string resource id, with null meaning no message; any keystroke clears it.
    val error = remember { mutableStateOf<Int?>(null) }
    // While true, both buttons are disabled and an outside tap does nothing, so the dialog cannot
    // be closed while a change request is in flight.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = `ComposableSingletons$LiteShopCountryUiKt`.pinTitle,
        text = {
            Column {
                Text(stringResource(R.string.lite_country_confirm_body), color = LiteTheme.Color.TextSecondary)
                Spacer(Modifier.height(12.dp))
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
                    label = `ComposableSingletons$LiteShopCountryUiKt`.pinLabel,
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
                        // A blank PIN, whether empty or only spaces, never reaches submit.
                        error.value = R.string.lite_country_need_pin
                    } else {
                        busy.value = true
                        // This scope belongs to the dialog, so if the dialog leaves composition,
                        // the pending submit is cancelled with it.
                        scope.launch {
                            val change = submit(pin.value)
                            // Busy is cleared before the result is handled, so every outcome
                            // except Done leaves the dialog open and usable for another try.
                            busy.value = false
                            when (change) {
                                ShopCountryChange.Done -> onDone()
                                ShopCountryChange.WrongPin -> {
                                    pin.value = ""
                                    error.value = R.string.lite_country_wrong_pin
                                }
                                // TooMany, Refused and Failed keep the typed PIN and only swap the
                                // message.
                                ShopCountryChange.TooMany -> error.value = R.string.lite_country_too_many
                                is ShopCountryChange.Refused -> error.value = R.string.lite_country_refused
                                ShopCountryChange.Failed -> error.value = R.string.lite_country_failed
                            }
                        }
                    }
                },
                enabled = !busy.value,
                content = `ComposableSingletons$LiteShopCountryUiKt`.confirmText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value, content = `ComposableSingletons$LiteShopCountryUiKt`.cancelText)
        },
    )
}

/**
 * The shop-country page: the shop's country as the back office has it and, when the owner PIN
 * belongs to another supported country ([ShopCountryStatus.offerFix]), the move to that country
 * behind [OwnerPinDialog]. After a move the host hears of it through
 * [LiteSettingsActions.onShopCountryChanged].
 */
@Composable
fun LiteShopCountrySection(
    actions: LiteSettingsActions,
    client: ShopCountryClient = remember { ShopCountryClient() },
) {
    // Recomputed only when a different actions instance arrives. A null target means there is no
    // back office link, so the status is never fetched and the page shows the failure line.
    val target = remember(actions) { actions.backOfficeLinkTarget() }
    val status = remember { mutableStateOf<ShopCountryStatus?>(null) }
    // Reset only by a later successful read, so if a re-read fails, the last known status stays on
    // screen beside the error.
    val failed = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val moved = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read again after a move, so the page shows the country the back office now holds.
    LaunchedEffect(target, moved.value) {
        // With no target there is nothing to ask, and status stays null.
        if (target == null) return@LaunchedEffect
        client.status(target.baseUrl, target.token)
            .onSuccess { status.value = it; failed.value = false }
            .onFailure { failed.value = true }
    }
    Column(modifier = Modifier.automationId("settingsCountry")) {
        Text(stringResource(R.string.lite_country_hint), color = LiteTheme.Color.TextSecondary)
        Spacer(Modifier.height(12.dp))
        // Until the first successful read, the country line and move button are both hidden.
        val current = status.value
        if (current != null) {
            InfoLine(stringResource(R.string.lite_country_title), countryName(current.country))
            // The move button appears only when the fetched status sets offerFix.
            if (current.offerFix) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.lite_country_banner, countryName(current.pinCountry)))
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { asking.value = true },
                    modifier = Modifier.automationId("btnCountryMove"),
                    content = `ComposableSingletons$LiteShopCountryUiKt`.movePinText,
                )
            }
        }
        if (moved.value) Text(stringResource(R.string.lite_country_done))
        // A missing target and a failed read show the same failure text.
        if (failed.value || target == null) {
            Text(stringResource(R.string.lite_country_failed), color = LiteTheme.Color.Danger)
        }
    }
    // The dialog opens only when the button was tapped, a target exists and the latest status
    // names a PIN country. Each time the dialog is composed, submit uses these current values.
    val pinCountry = status.value?.pinCountry
    if (asking.value && target != null && pinCountry != null) {
        // On Done, the dialog closes before moved flips, which restarts the status read;
        // shopCountryChanged then runs in the section's scope, not the dialog's, so closing the
        // dialog does not cancel it.
        OwnerPinDialog(
            onDismiss = { asking.value = false },
            submit = { pin -> client.change(target.baseUrl, target.token, pinCountry, pin) },
            onDone = {
                asking.value = false
                moved.value = true
                scope.launch { shopCountryChanged(actions) }
            },
        )
    }
}

/** The shown name of a supported country code; any other code is shown as it is. */
@Composable
private fun countryName(code: String?): String = when (code) {
    "MY" -> stringResource(R.string.lite_country_name_my)
    "TH" -> stringResource(R.string.lite_country_name_th)
    else -> code.orEmpty()
}
