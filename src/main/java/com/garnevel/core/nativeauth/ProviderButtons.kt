/*
 * Renders the native sign-in UI in Compose: Google and LINE buttons gated by a provider config
 * fetched from the server and by the country, a MY/TH country selector, and a vendor email form.
 * Provider requests go through submit, which toggles the shared busy and error state and passes
 * the server response to onSignedIn. Submit turns two challenge reasons into a pending path and
 * body, which opens a dialog; confirming adds fields to that same body and sends it through submit
 * again. LINE sign-in finishes when the remembered PendingLine consumes the redirect URI held in
 * ProviderReturn, which is then cleared.
 */
package com.garnevel.core.nativeauth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.AlertDialog

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Provider sign-in buttons without a custom Google button slot. */
@Composable
fun NativeProviderButtons(
    client: NativeAuthClient,
    country: String,
    onSignedIn: suspend (JSONObject) -> Unit,
) {
    // Passes a null slot, so the default full-width Google Button is used.
    NativeProviderButtons(client, country, null, onSignedIn)
}

/**
 * Provider sign-in buttons (Google, LINE), filtered by the server's provider config
 * and the selected country.
 */
@Composable
fun NativeProviderButtons(
    client: NativeAuthClient,
    country: String,
    /**
     * Google button slot. Null => a full-width [Button] is shown instead.
     */
    googleButton: (@Composable (enabled: Boolean, onClick: () -> Unit) -> Unit)?,
    onSignedIn: suspend (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on server and app, so switching either starts from a fresh empty config.
    val config = remember(client.server, client.app) { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // A recovery or onboarding challenge waiting for the user's answer: request path and body.
    val pending = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val businessName = rememberSaveable { mutableStateOf("") }
    val needsBusiness = remember { mutableStateOf(false) }
    // Rebuilt when server, app or device changes, so a LINE attempt started for one client is not
    // finished by another.
    val line = remember(client.server, client.app, client.device) { PendingLine(context, client) }

    // Reruns for each server, app or country change. The config is cleared first so providers from
    // the previous key are hidden while the new request runs.
    LaunchedEffect(client.server, client.app, country) {
        // Provider config comes from the server. A failed read leaves the config empty,
        // so no provider is offered.
        config.value = JSONObject()
        // Cancellation is rethrown so a key change or leaving composition cancels the coroutine.
        // Any other failure only sets the error flag.
        try { config.value = client.request("providers?country=$country") } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = true }
    }
    // LINE completion: when the provider redirect comes back, the pending line state
    // yields the body that finishes the exchange via line/exchange.
    val lineReturn = ProviderReturn.uri
    LaunchedEffect(lineReturn) {
        val uri = lineReturn ?: return@LaunchedEffect
        try {
            // If consume yields no body, nothing is sent and ProviderReturn.uri keeps its value.
            val body = line.consume(uri) ?: return@LaunchedEffect
            // Cleared before the exchange so the same redirect is not consumed again when this
            // effect runs.
            ProviderReturn.uri = null
            submit(onSignedIn, client, busy, error, pending, needsBusiness, "line/exchange", body)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            ProviderReturn.uri = null
            error.value = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // For example, a true Google flag with a blank GoogleWebClientId shows no Google button at
        // all.
        val googleConfigured = config.value.authFlag("Google") &&
            // Google needs both the server flag and a configured web client id.
            config.value.authText("GoogleWebClientId").isNotBlank()
        if (googleConfigured) {
            // One click handler is shared by the custom slot and the default button, and it runs
            // the Google flow in the composition's scope.
            val onClick: () -> Unit = { scope.launch {
                startGoogleSignIn(
                    context, busy, error, config,
                    onSignedIn = onSignedIn, client = client,
                    pending = pending, needsBusiness = needsBusiness,
                )
            } }
            // The slot gets enabled = !busy, so it is disabled while any request runs, like the
            // built-in buttons.
            if (googleButton != null) googleButton(!busy.value, onClick)
            else Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.na_continue_provider, "Google")) }
        }
        // Whether LINE is offered depends on the country rule and the server flag.
        if (NativeAuthRules.showLine(country, config.value.authFlag("Line"))) {
            OutlinedButton(
                onClick = { scope.launch {
                    startLineSignIn(line, country, busy, error, config)
                } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.na_continue_provider, "LINE")) }
        }
        // busy and error are shared by both providers and by submit, so one flow's progress or
        // failure shows for the whole group.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (error.value) Text(stringResource(R.string.na_error), color = MaterialTheme.colorScheme.error)
    }

    // Recovery/onboarding prompt: confirming resends the pending request with the
    // device confirmation or the new business details.
    val recovery = pending.value
    if (recovery != null) {
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val (path, body) = pending.value ?: return@TextButton
                        pending.value = null
                        if (needsBusiness.value) body
                            .put("BusinessName", businessName.value.trim())
                            .put("TimeZoneId", if (country == "TH") "Asia/Bangkok" else "Asia/Kuala_Lumpur")
                            .put("CountryCode", country)
                            .put("IdempotencyKey", UUID.randomUUID().toString())
                        else body.put("ConfirmDevice", true)
                        scope.launch { submit(onSignedIn, client, busy, error, pending, needsBusiness, path, body) }
                    },
                    enabled = !needsBusiness.value || businessName.value.isNotBlank(),
                ) { Text(stringResource(R.string.na_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }) { Text(stringResource(R.string.na_cancel)) }
            },
            text = {
                if (needsBusiness.value) OutlinedTextField(
                    value = businessName.value,
                    onValueChange = { businessName.value = it },
                    label = { Text(stringResource(R.string.na_business_name_label)) },
                )
                else Text(stringResource(R.string.na_recover_device))
            },
        )
    }
}

/** Posts one provider request, routing recovery/onboarding challenges into the prompt. */
internal suspend fun submit(
    onSignedIn: suspend (JSONObject) -> Unit,
    client: NativeAuthClient,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<Boolean>,
    pending: androidx.compose.runtime.MutableState<Pair<String, JSONObject>?>,
    needsBusiness: androidx.compose.runtime.MutableState<Boolean>,
    path: String,
    body: JSONObject,
) {
    // The error is cleared at the start, so a retry hides the last failure message.
    busy.value = true
    error.value = false
    try {
        // An exception thrown by onSignedIn is caught by the same handlers as a failed request. In
        // that case pending keeps its value.
        onSignedIn(client.request(path, body))
        pending.value = null
    } catch (e: CancellationException) { throw e } catch (failure: NativeAuthFailure) {
        // "ConfirmDeviceRecovery" stores the request with needsBusiness false, so the dialog asks
        // to confirm the device. "GoogleOnboardingRequired" sets needsBusiness true, so the dialog
        // asks for a business name. Any other reason only shows the error.
        when (failure.reason) {
            "ConfirmDeviceRecovery", "GoogleOnboardingRequired" -> {
                pending.value = path to body
                needsBusiness.value = failure.reason == "GoogleOnboardingRequired"
            }
            else -> error.value = true
        }
    } catch (e: Exception) { error.value = true } finally { busy.value = false }
}

/** The MY/TH country selector. */
@Composable
fun AuthCountry(country: String, select: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is plain string equality, so a country other than "MY" or "TH" shows no chip
        // selected.
        listOf("MY", "TH").forEach { option ->
            FilterChip(
                selected = country == option,
                onClick = { select(option) },
                label = { Text(stringResource(if (option == "TH") R.string.na_thailand else R.string.na_malaysia)) },
            )
        }
    }
}

/** The "other ways to sign in" affordance. */
@Composable
fun OtherWays(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
    ) { Text(stringResource(R.string.na_other_ways)) }
}

/**
 * Vendor-only email sign-in.
 */
@Composable
fun VendorEmailRecovery(
    client: NativeAuthClient,
    back: () -> Unit,
    onSignedIn: suspend (JSONObject) -> Unit,
) {
    // The email and the confirmation flag survive recreation through rememberSaveable. The typed
    // confirmation code uses remember, so after recreation it comes back empty while the
    // confirmation field stays shown.
    val email = rememberSaveable { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val needsConfirmation = rememberSaveable { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.na_destination), style = MaterialTheme.typography.titleLarge)
        // The market this server belongs to.
        MarketCountryLink(rememberMarket(client.server))
        CodeChannelChips("Email")
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it; needsConfirmation.value = false; confirmation.value = "" },
            label = { Text(stringResource(R.string.na_email)) },
            enabled = !busy.value,
            singleLine = true,
        )
        if (needsConfirmation.value) {
            // Shown while the server asks for a confirmation.
            OutlinedTextField(
                value = confirmation.value,
                onValueChange = { confirmation.value = it },
                label = { Text(stringResource(R.string.na_confirm_code)) },
                enabled = !busy.value,
                singleLine = true,
            )
        }
        if (error.value) Text(stringResource(R.string.na_error), color = MaterialTheme.colorScheme.error)
        // For example, "a@b" with no confirmation pending enables the button. Once a confirmation
        // is pending, the code must also be non-blank.
        val canSubmit = !busy.value && email.value.contains('@') &&
            (!needsConfirmation.value || confirmation.value.isNotBlank())
        Button(
            onClick = { scope.launch {
                // The action gets the state holders themselves, so whatever it writes to busy,
                // error or the confirmation flag shows up directly in this form.
                vendorEmailRecoveryAction(
                    onSignedIn = onSignedIn, client = client, busy = busy, failed = error,
                    email = email,
                    code = confirmation,
                    sent = needsConfirmation,
                ) } },
            enabled = canSubmit,
        ) { Text(stringResource(R.string.na_continue)) }
        TextButton(onClick = back) { Text(stringResource(R.string.na_back)) }
    }
}
