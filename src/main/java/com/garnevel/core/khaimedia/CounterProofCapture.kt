package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Proof of delivery for an order the shop's own rider delivers: take the photo, retake or remove
 * it. [onHeld] is true while a photo is being saved or removed, so the caller can hold back
 * marking the order delivered until it settles.
 */
@Composable
fun CounterProofCapture(api: MediaApi, order: CounterMediaOrder, onHeld: (Boolean) -> Unit) {
    val current = remember(order.id) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(order.id) { mutableStateOf(false) }
    var failed by remember(order.id) { mutableStateOf(false) }
    val held = rememberUpdatedState(onHeld)
    val scope = rememberCoroutineScope()

    LaunchedEffect(order.id) {
        mediaAttempt { counterProofOrder(api, order) }.onSuccess { current.value = it.proof }
    }

    fun run(block: suspend () -> Unit) {
        if (busy) return
        scope.launch {
            busy = true
            held.value(true)
            try {
                failed = mediaAttempt { runCounterProofBlock(block) }.isFailure
            } finally {
                busy = false
                held.value(false)
            }
        }
    }

    val picker = rememberMediaPhotoPicker { bytes -> run { counterProofSave(api, order, bytes, current) } }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.km_sec_proof_of_delivery), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.km_proof_customer_sees_72h),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val photoId = current.value?.mediaText("PhotoId").orEmpty()
        if (photoId.isNotEmpty()) {
            MediaPhoto(api, order.id, photoId, null, false, size = 160.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = picker::camera, enabled = !busy, modifier = Modifier.testTag("kmProofRetake")) {
                    Text(stringResource(R.string.km_btn_retake))
                }
                TextButton(
                    onClick = { run { counterProofRemove(api, order, current) } },
                    enabled = !busy,
                    modifier = Modifier.testTag("kmProofRemove"),
                ) { Text(stringResource(R.string.km_btn_remove)) }
            }
        } else {
            Button(onClick = picker::camera, enabled = !busy, modifier = Modifier.fillMaxWidth().testTag("kmProofTake")) {
                Text(stringResource(R.string.km_media_camera))
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (failed) Text(stringResource(R.string.km_err_send_retry), color = MaterialTheme.colorScheme.error)
    }
}
