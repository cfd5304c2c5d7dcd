/*
 * Shows a dialog that collects a six-digit PIN and a country. Once a native provider sign-in
 * returns a proof, the dialog posts that proof with the PIN to the owner link or reset endpoint. A
 * separate prompt checks, per server and token, whether Google or Line is offered for the country
 * and whether the account reports NeedsLink. If both hold, it opens the dialog in link mode and
 * records dismissal or completion in private shared preferences so the prompt is not shown again.
 */
package com.garnevel.core.nativeauth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The linking flag picks the title, the detail text, the PIN label, the endpoint and the PIN field
 * name together.
 */
@Composable
fun OwnerAccountDialog(
    client: NativeAuthClient,
    token: String,
    country: String,
    linking: Boolean,
    dismiss: () -> Unit,
    done: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var selectedCountry by remember { mutableStateOf(country) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.na_cancel)) } },
        title = { Text(stringResource(if (linking) R.string.na_link else R.string.na_reset)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(if (linking) R.string.na_link_detail else R.string.na_reset_detail))
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                    label = { Text(stringResource(if (linking) R.string.na_owner_pin else R.string.na_new_pin)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                AuthCountry(selectedCountry) { selectedCountry = it }
                // Provider buttons appear only at exactly six digits, so no request can be sent
                // with a shorter PIN.
                if (pin.length == 6) {
                    // The PIN is cleared and done is called only if the owner call returns without
                    // throwing.
                    val providerDone: suspend (JSONObject) -> Unit = {
                        val path = if (linking) "link/account" else "reset/account"
                        val body = JSONObject().put("AccountProof", it.authText("AccountProof")).put(if (linking) "OwnerPin" else "NewPin", pin)
                        client.owner(path, token, body)
                        pin = ""
                        done()
                    }
                    NativeProviderButtons(client, selectedCountry, providerDone)
                }
            }
        },
    )
}

@Composable
fun LegacyOwnerLinkPrompt(client: NativeAuthClient, token: String, country: String) {
    val appContext = LocalContext.current
    val preferences = remember { appContext.getSharedPreferences("native-owner-prompts", Context.MODE_PRIVATE) }
    // The preferences key is derived from server plus token, so each server and token pair has its
    // own seen flag.
    val challenge = NativeAuthRules.challenge(client.server + token)
    var needed by remember(client.server, token) { mutableStateOf(false) }
    suspend fun refresh() {
        try {
            val providers = client.request("providers?country=$country")
            // Once the flag is stored, the owner account lookup is skipped entirely.
            needed = if (!preferences.getBoolean(challenge, false) && (providers.authFlag("Google") || providers.authFlag("Line"))) {
                client.owner("account", token).authFlag("NeedsLink")
            } else false
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving composition stops the effect instead of being
            // swallowed as a failed lookup.
            throw e
        } catch (e: Exception) {
            // A failed lookup leaves the prompt state unchanged.
        }
    }
    LaunchedEffect(client.server, token) { refresh() }
    if (!needed) return
    // Dismiss and done both store the flag, so either outcome suppresses the prompt for this key.
    OwnerAccountDialog(
        client,
        token,
        country,
        linking = true,
        dismiss = {
            preferences.edit().putBoolean(challenge, true).apply()
            needed = false
        },
        done = {
            preferences.edit().putBoolean(challenge, true).apply()
            needed = false
        },
    )
}
