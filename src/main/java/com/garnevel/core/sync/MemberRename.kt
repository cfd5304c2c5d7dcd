package com.garnevel.core.sync

import com.garnevel.core.data.CustomerStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.model.MemberNameReply
import java.util.UUID

/**
 * Renames a member through the member API client. An id with a pending customer
 * creation in the outbox is rejected locally; a missing client or a failed call
 * is reported as offline, and the local record is renamed only on success.
 */
class MemberRename(
    private val customerStore: CustomerStore,
    private val outbox: MessageOutbox,
    private val client: () -> MemberNameClient?,
) {
    fun rename(
        customerId: UUID,
        employeeId: UUID,
        tillId: UUID,
        name: String,
    ): MemberNameReply {
        // Blank names and names over the limit fail here without a network call. The trimmed name
        // is what is sent and stored.
        val trimmed = name.trim()
        if (trimmed.isEmpty() || trimmed.length > MemberNameClient.MAX_NAME_LENGTH) {
            return MemberNameReply.Failed
        }
        // Outbox or store errors become Failed, not Offline.
        return runCatching {
            // Ids are compared as strings, ignoring case.
            if (outbox.pendingCustomerCreationIds().any { it.equals(customerId.toString(), true) }) {
                MemberNameReply.NotFound
            } else {
                val activeClient = client() ?: return@runCatching MemberNameReply.Offline
                // Any exception from the call, including IOException, is reported as Offline.
                val reply = runCatching {
                    activeClient.rename(customerId, employeeId, tillId, trimmed)
                }.getOrDefault(MemberNameReply.Offline)
                // The local name changes only after the server renames, so a failed call leaves it
                // unchanged.
                if (reply == MemberNameReply.Renamed) {
                    customerStore.rename(customerId, trimmed)
                }
                reply
            }
        }.getOrDefault(MemberNameReply.Failed)
    }
}
