/*
 * Canonicalizes one picked URI into an evidence attachment for a connected delivery and adds it to
 * observable state; any thrown failure becomes the status text instead.
 */
package com.garnevel.quickreceive

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity

internal fun queueEvidence(
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    canonicalizer: ConnectedEvidenceCanonicalizer,
    uri: Uri,
    delivery: ConnectedDeliveryEntity,
    queueFailedText: String,
    status: MutableState<String>
) {
    runCatching {
        val evidenceId = Uuid7.next()
        // The path is the account number, a slash, then the new id, and the list grows only if
        // canonicalize returns.
        attachments += canonicalizer.canonicalize(
            uri,
            evidenceId,
            "${delivery.accountNo}/$evidenceId"
        )
    }.onFailure {
        status.value = it.message ?: queueFailedText
    }
}
