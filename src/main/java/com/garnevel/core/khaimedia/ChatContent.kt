package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Quick replies the counter offers on each of its threads, as wire keys. */
private fun counterQuickReplies(thread: MediaThread): List<String> = when (thread) {
    MediaThread.CustomerShop -> listOf("Ready5", "SoldOutSwap")
    MediaThread.ShopRider -> listOf("Ready5", "TwoMin")
    MediaThread.CustomerRider -> emptyList()
}

/** The text of a quick-reply key, or null for a key this app does not know. */
internal fun quickReplyRes(key: String): Int? = when (key) {
    "Arrived" -> R.string.km_chat_qr_arrived
    "CantFind" -> R.string.km_chat_qr_cant_find
    "ComingDown" -> R.string.km_chat_qr_coming_down
    "LeaveGuard" -> R.string.km_chat_qr_leave_guard
    "Ready5" -> R.string.km_chat_qr_ready_5
    "RiderHere" -> R.string.km_chat_qr_rider_here
    "SoldOutSwap" -> R.string.km_chat_qr_sold_out_swap
    "TwoMin" -> R.string.km_chat_qr_two_min
    else -> null
}

/** A tap on a quick-reply chip sends that reply on its own. */
internal fun chatChipClick(
    item: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    deleted: MutableState<Boolean>,
    failure: MutableState<Boolean>,
    draft: MutableState<String>,
    attachment: MutableState<ByteArray?>,
    api: MediaApi,
    order: String,
    thread: MediaThread,
    nextId: MutableState<String>,
    archive: PhoneMediaArchive?,
    messages: MutableState<List<MediaMessage>>,
    onGone: () -> Unit,
): () -> Unit = ChatSendAction(
    item, scope, sending, closed, deleted, failure, draft, attachment, api, order, thread, nextId, archive,
    messages, onGone,
)

/** The chip's label: the reply's text, or the raw key when the reply is unknown. */
internal fun chatChipLabel(item: String): @Composable () -> Unit = {
    Text(quickReplyRes(item)?.let { stringResource(it) } ?: item)
}

/** Merges [incoming] into the shown messages and keeps the archive, when there is one, in step. */
internal suspend fun chatContentUpdate(
    archive: PhoneMediaArchive?,
    order: String,
    thread: MediaThread,
    messages: MutableState<List<MediaMessage>>,
    incoming: List<MediaMessage>,
) {
    if (incoming.isEmpty()) return
    val merged = mergeMessages(messages.value, incoming)
    messages.value = merged
    archive?.saveMessages(order, thread, merged)
}

/**
 * Sorts a failed chat call: media the server deleted ends the chat (only archived messages stay),
 * a closed chat stops sending, anything else is a failure that the next round retries.
 */
internal fun chatContentFail(
    archive: PhoneMediaArchive?,
    onGone: () -> Unit,
    deleted: MutableState<Boolean>,
    messages: MutableState<List<MediaMessage>>,
    closed: MutableState<Boolean>,
    failure: MutableState<Boolean>,
    error: Throwable,
) {
    val media = error as? MediaFailure
    when {
        media?.deleted == true -> {
            deleted.value = true
            if (archive == null) messages.value = emptyList()
            onGone()
        }
        media != null && (media.status == 409 || media.status == 410) -> closed.value = true
        else -> failure.value = true
    }
}

/**
 * Sends the typed text and attached photo, or the quick reply [key] when it is not empty. The
 * client id is renewed only after a send succeeds, so a retried send is recognised by the server.
 */
internal fun chatContentSend(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    deleted: MutableState<Boolean>,
    failure: MutableState<Boolean>,
    draft: MutableState<String>,
    attachment: MutableState<ByteArray?>,
    api: MediaApi,
    order: String,
    thread: MediaThread,
    nextId: MutableState<String>,
    archive: PhoneMediaArchive?,
    messages: MutableState<List<MediaMessage>>,
    onGone: () -> Unit,
    key: String,
) {
    if (sending.value || closed.value || deleted.value) return
    val quick = key.isNotEmpty()
    val text = if (quick) "" else draft.value.trim()
    val photo = if (quick) null else attachment.value
    if (!quick && text.isEmpty() && photo == null) return
    sending.value = true
    scope.launch {
        try {
            mediaAttempt { sendAndGetMessage(api, order, thread, text, key, photo, nextId) }
                .onSuccess { sent ->
                    chatContentUpdate(archive, order, thread, messages, listOf(sent))
                    if (!quick) {
                        draft.value = ""
                        attachment.value = null
                    }
                    nextId.value = mediaClientId()
                    failure.value = false
                }
                .onFailure { chatContentFail(archive, onGone, deleted, messages, closed, failure, it) }
        } finally {
            sending.value = false
        }
    }
}

/**
 * The counter's side of one chat [thread] of an order: the messages (polled every few seconds),
 * quick replies, and a text field with photo and send buttons. [onRead] runs after the newest
 * message is marked read; [onGone] when the server has deleted the order's media.
 */
@Composable
internal fun ChatContent(
    api: MediaApi,
    order: String,
    thread: MediaThread,
    archive: PhoneMediaArchive?,
    onRead: () -> Unit,
    onGone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val messages = remember(order, thread) { mutableStateOf<List<MediaMessage>>(emptyList()) }
    val deleted = remember(order, thread) { mutableStateOf(false) }
    val closed = remember(order, thread) { mutableStateOf(false) }
    val failure = remember(order, thread) { mutableStateOf(false) }
    val sending = remember(order, thread) { mutableStateOf(false) }
    val draft = remember(order, thread) { mutableStateOf("") }
    val attachment = remember(order, thread) { mutableStateOf<ByteArray?>(null) }
    val nextId = remember(order, thread) { mutableStateOf(mediaClientId()) }
    val scope = rememberCoroutineScope()
    val picker = rememberMediaPhotoPicker { attachment.value = it }
    val listState = rememberLazyListState()

    LaunchedEffect(order, thread) {
        archive?.let { messages.value = mergeMessages(messages.value, it.messages(order, thread)) }
        chatContentPoll(archive, deleted, messages, api, order, thread, failure, onRead, onGone, closed)
    }
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.lastIndex)
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.km_chat_privacy),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp).testTag("kmChatMessages"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (messages.value.isEmpty()) {
                item { Text(stringResource(R.string.km_chat_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(messages.value, key = { it.id }) { message ->
                val mine = message.sender == MediaSide.Shop.name
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        ChatMessageBody(quickReplyRes(message.quickReply), message.text, message, api, order, archive, deleted)
                    }
                    if (mine && message.readByOther(MediaSide.Shop)) {
                        Text(stringResource(R.string.km_chat_meta_read), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        when {
            deleted.value -> Text(stringResource(R.string.km_chat_removed_server), color = MaterialTheme.colorScheme.error)
            closed.value -> Text(stringResource(R.string.km_err_chat_closed), color = MaterialTheme.colorScheme.error)
            failure.value -> Text(stringResource(R.string.km_err_send_retry), color = MaterialTheme.colorScheme.error)
        }
        if (closed.value || deleted.value) return@Column

        val chips = counterQuickReplies(thread)
        val chip = remember(order, thread) {
            ChatChipItem(
                chips, sending, closed, deleted, failure, draft, attachment, scope, api, order, thread, nextId,
                messages, archive, onGone,
            )
        }
        if (chips.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(chips.size) { index -> chip(this, index) }
            }
        }
        if (attachment.value != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.km_media_photo_added), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { attachment.value = null }) { Text(stringResource(R.string.km_media_remove_photo)) }
            }
        }
        val send = remember(order, thread) {
            ChatSendAction(
                "", scope, sending, closed, deleted, failure, draft, attachment, api, order, thread, nextId, archive,
                messages, onGone,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = picker::camera, enabled = !sending.value) {
                Icon(Icons.Filled.PhotoCamera, contentDescription = stringResource(R.string.km_chat_send_photo_a11y))
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = { Text(stringResource(R.string.km_chat_input_hint)) },
                modifier = Modifier.weight(1f).testTag("kmChatInput"),
                maxLines = 4,
            )
            IconButton(onClick = send, enabled = !sending.value, modifier = Modifier.padding(start = 4.dp).testTag("kmChatSend")) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.km_chat_send_a11y))
            }
        }
    }
}
