/*
 * Wraps everything needed to send a chat message into one object that can be passed as a plain
 * no-argument callback, forwarding each call to chatContentSend.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holding MutableState objects rather than their values means every invoke sends with the draft,
 * attachment and flags current at that moment.
 */
internal class ChatSendAction(
    private val key: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val closed: MutableState<Boolean>,
    private val deleted: MutableState<Boolean>,
    private val failure: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val attachment: MutableState<ByteArray?>,
    private val api: MediaApi,
    private val order: String,
    private val thread: MediaThread,
    private val nextId: MutableState<String>,
    private val archive: PhoneMediaArchive?,
    private val messages: MutableState<List<MediaMessage>>,
    private val onGone: () -> Unit,
) : () -> Unit {
    /**
     * The key is passed last to chatContentSend.
     */
    override fun invoke() {
        chatContentSend(scope, sending, closed, deleted, failure, draft, attachment, api, order, thread, nextId, archive, messages, onGone, key)
    }
}
