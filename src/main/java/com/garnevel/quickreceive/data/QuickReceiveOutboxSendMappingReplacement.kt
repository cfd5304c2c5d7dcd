/*
 * Pairs one mapping replacement request with a sender, so the send can be triggered later without
 * arguments.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult

/** Sends one mapping replacement through `sender` for `QuickReceiveOutbox.drainConnectedMappingReplacementsWith`. */
internal class QuickReceiveOutboxSendMappingReplacement(
    private val sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult,
    private val replacement: ConnectedMappingReplaceRequest,
) {
    /**
     * Each invocation sends the same bound replacement again, and nothing is remembered between
     * calls.
     */
    suspend operator fun invoke(): ConnectedMappingReplaceResult = sender(replacement)
}
