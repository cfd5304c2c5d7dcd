/*
 * Sends text, quick reply and optional photo with the current nextId value, and returns the
 * message the API gives back.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState

internal suspend fun sendAndGetMessage(
    api: MediaApi,
    order: String,
    thread: MediaThread,
    text: String,
    quick: String,
    photo: ByteArray?,
    nextId: MutableState<String>
): MediaMessage {
    return api.send(order, thread, text, quick, photo, nextId.value)
}
