/*
 * Replays a captured sign-in request through submit, using the same shared busy, failed, pending
 * and needsBusiness states as the Google flow.
 */
package com.garnevel.core.nativeauth

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Resubmits a captured sign-in request. */
internal suspend fun submitPendingRequest(
    request: Pair<String, JSONObject>,
    onSignedIn: suspend (JSONObject) -> Unit,
    client: NativeAuthClient,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    pending: MutableState<Pair<String, JSONObject>?>,
    needsBusiness: MutableState<Boolean>,
) {
    // first is the provider name and second is the request body.
    submit(onSignedIn, client, busy, failed, pending, needsBusiness, request.first, request.second)
}
