/*
 * Removes the proof stored for a counter order, then clears the proof held in state.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun counterProofRemove(
    api: MediaApi,
    order: CounterMediaOrder,
    current: MutableState<JSONObject?>,
) {
    api.removeProof(order.id)
    // Cleared only after the removal call returns; if it throws, the state keeps the old proof.
    current.value = null
}
