/*
 * Runs one step of email recovery: while sent is false it asks the client to start and sets sent,
 * and afterwards it finishes and hands the result to onSignedIn. Busy and failed track progress
 * for the UI.
 */
package com.garnevel.core.nativeauth

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun vendorEmailRecoveryAction(
    onSignedIn: suspend (JSONObject) -> Unit,
    client: NativeAuthClient,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    sent: MutableState<Boolean>,
) {
    busy.value = true
    failed.value = false
    try {
        val body = JSONObject()
            .put("Email", email.value.trim())
            .put("Code", code.value.trim())
        if (sent.value) {
            val result = client.request("recovery/email/finish", body)
            onSignedIn(result)
        } else {
            client.request("recovery/email/start", body)
            sent.value = true
        }
    } catch (err: CancellationException) {
        throw err
    } catch (e: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
