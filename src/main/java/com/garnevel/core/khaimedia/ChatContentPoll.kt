/*
 * Keeps a chat thread current by asking the media API every five seconds for messages after the
 * newest one held, passing each result to chatContentUpdate and then marking the newest message
 * read. A failed fetch goes to chatContentFail, which gets the deleted, closed and failure states
 * and may stop the loop.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun chatContentPoll(
    archive: PhoneMediaArchive?,
    deleted: MutableState<Boolean>,
    messages: MutableState<List<MediaMessage>>,
    api: MediaApi,
    order: String,
    thread: MediaThread,
    failure: MutableState<Boolean>,
    onRead: () -> Unit,
    onGone: () -> Unit,
    closed: MutableState<Boolean>,
) {
    // Holds the last id marked read, so each new last message is marked once; it is set only after
    // read succeeds, so a failed mark is retried next round.
    var readId: String? = null
    while (!deleted.value) {
        // Null on an empty list, so the first request fetches without a cursor.
        val after = messages.value.lastOrNull()?.id
        mediaAttempt({ api.messages(order, thread, after) }).onSuccess {
            chatContentUpdate(archive, order, thread, messages, it)
            failure.value = false
            val last = messages.value.lastOrNull()
            if (last != null && readId != last.id) {
                mediaAttempt({ api.read(order, thread, last.id) }).onSuccess {
                    readId = last.id
                    onRead()
                }
            }
        }.onFailure {
            chatContentFail(archive, onGone, deleted, messages, closed, failure, it)
        }
        // Polling ends once the chat is deleted, or closed while an archive is kept.
        if (deleted.value || closed.value && archive != null) return
        // Waits only after the exit check, so a stopped chat returns without a final delay.
        delay(5_000L)
    }
}
