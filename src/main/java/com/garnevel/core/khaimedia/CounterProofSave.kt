/*
 * Uploads a picture as the proof for a counter order and stores the returned record in state.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun counterProofSave(
    api: MediaApi,
    order: CounterMediaOrder,
    picture: ByteArray,
    current: MutableState<JSONObject?>,
) {
    val saved = api.saveProof(order.id, picture)
    // Not reached if the save throws, so the previous value stays in state.
    current.value = saved
}
