package com.garnevel.core.refundapproval

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads of paid run on the IO dispatcher, since a host implementation may use storage.
 */
internal suspend fun RefundApprovalFlow.unlessUsed(request: RefundRequestInfo): RefundRequestInfo =
    withContext(Dispatchers.IO) {
        // The first matching branch wins; any other request keeps its server status.
        when {
            // Approved, but THIS device already paid it: answered locally as completed.
            request.isApproved && paid.contains(request.id) -> request.copy(status = "Completed")
            // Completed under the reference this device reserved but has not recorded as paid:
            // still payable here.
            request.isCompleted && request.returnedReceiptId != null &&
                    !paid.contains(request.id) && paid.reservedFor(request.id) == request.returnedReceiptId ->
                request.copy(status = "Approved")
            else -> request
        }
    }
