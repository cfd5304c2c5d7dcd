/*
 * Shows a dialog for recovering a shop account. The user picks an account from the proof's
 * ExistingShops, then confirms, which posts a "recover" request with the current AccountProof. If
 * the server answers ChooseCounter, the dialog lists counters and stores the refreshed proof.
 * Tapping a counter resends the request with that PosDeviceId. On success the SetupCode goes to
 * recovered, and all state lives in remembered Compose state.
 */
package com.garnevel.core.nativeauth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun RecoverShop(client: NativeAuthClient, proof: JSONObject, dismiss: () -> Unit, recovered: (String) -> Unit) {
    var account by remember { mutableStateOf("") }
    // Starts from the proof passed in and is overwritten by the server's refreshed proof, so any
    // retry sends the newer one.
    var accountProof by remember { mutableStateOf(proof.authText("AccountProof")) }
    var counters by remember { mutableStateOf<JSONArray?>(null) }
    var failed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A null counter means the first attempt. While busy is true every action button is disabled,
    // and finally clears it on every outcome.
    fun recover(counter: String? = null) = scope.launch {
        busy = true; failed = false
        try {
            val body = JSONObject().put("AccountProof", accountProof).put("AccountNo", account).put("Confirmed", true)
            if (counter != null) body.put("PosDeviceId", counter)
            val response = client.request("recover", body)
            recovered(response.authText("SetupCode"))
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled scope, such as when the dialog leaves composition, is
            // not caught below and shown as an error.
            throw e
        } catch (nativeFailure: NativeAuthFailure) {
            // The server wants a counter picked; offer its list and keep the refreshed proof for the retry.
            if (nativeFailure.reason == "ChooseCounter") {
                // If Counters is missing, optJSONArray yields null, so no counter list appears and
                // the confirm button stays available.
                counters = nativeFailure.payload.optJSONArray("Counters")
                accountProof = nativeFailure.payload.authText("AccountProof")
            } else failed = true
        } catch (_: Exception) { failed = true } finally { busy = false }
    }
    // Confirm shows only after an account is chosen and while no counter list is on screen, so
    // every retry goes through a counter button.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.na_recover_shop)) },
        text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.na_recover_shop_detail))
            // Shops are listed only until an account is picked. A shop with a blank Name is
            // labelled by its AccountNo.
            proof.optJSONArray("ExistingShops")?.let { shops -> if (account.isBlank()) (0 until shops.length()).forEach { index -> val shop = shops.getJSONObject(index); TextButton(onClick = { account = shop.authText("AccountNo") }, enabled = !busy) { Text(shop.authText("Name").ifBlank { shop.authText("AccountNo") }) } } }
            counters?.let { rows -> (0 until rows.length()).forEach { index -> val row = rows.getJSONObject(index); TextButton(onClick = { recover(row.authText("PosDeviceId")) }, enabled = !busy) { Text(row.authText("Name")) } } }
            if (failed) Text(stringResource(R.string.na_error), color = MaterialTheme.colorScheme.error)
        } },
        confirmButton = { if (account.isNotBlank() && counters == null) TextButton(onClick = { recover() }, enabled = !busy) { Text(stringResource(R.string.na_recover)) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.na_cancel)) } },
    )
}
