package com.garnevel.core.nativeauth

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Kicks off the LINE sign-in flow for the given country, using the LINE app link
 * from the auth config. Marks the attempt as failed on any error except cancellation.
 */
internal suspend fun startLineSignIn(
    line: PendingLine,
    country: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    config: MutableState<JSONObject>,
) {
    busy.value = true
    // Clear any earlier failure so a retry starts without the old error showing.
    failed.value = false
    try {
        line.start(
            country,
            config.value.authText("LineAppLink"),
        )
    } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation stops the flow instead of showing as a failed sign-in.
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
