/*
 * Renders one quick-reply chip in a lazy list: it takes the string at the given index and wires
 * the chip's click to a handler built by chatChipClick from the shared chat state. The class holds
 * mutable states for sending, closing, deletion, failure, draft, attachment, next id and messages.
 * invoke reads those states on each recomposition, so the chip disables itself while a send is
 * running.
 */
package com.garnevel.core.khaimedia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class ChatChipItem(
    private val items: List<String>,
    private val sending: MutableState<Boolean>,
    private val closed: MutableState<Boolean>,
    private val deleted: MutableState<Boolean>,
    private val failure: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val attachment: MutableState<ByteArray?>,
    private val scope: CoroutineScope,
    private val api: MediaApi,
    private val order: String,
    private val thread: MediaThread,
    private val nextId: MutableState<String>,
    private val messages: MutableState<List<MediaMessage>>,
    private val archive: PhoneMediaArchive?,
    private val onGone: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The handler is rebuilt only when one of these keys changes. The MutableState keys are
        // compared as holders, not by their current values, so a value changing inside a holder
        // keeps the same handler.
        val click = remember(
            sending, closed, deleted, failure, draft, attachment,
            scope, api, order, thread, nextId, messages, archive, onGone, item
        ) {
            chatChipClick(
                item,
                scope,
                sending,
                closed,
                deleted,
                failure,
                draft,
                attachment,
                api,
                order,
                thread,
                nextId,
                archive,
                messages,
                onGone
            )
        }
        // Reading sending.value here makes the chip recompose when a send starts or ends.
        AssistChip(
            onClick = click,
            label = chatChipLabel(item),
            enabled = !sending.value,
            shape = CircleShape
        )
    }
}
