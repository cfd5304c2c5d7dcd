/*
 * Submits an audit session through the stock ops client and updates view-model state from the
 * outcome. On success it clears the saved draft and moves to the Posted destination, with the
 * reference falling back to the session id and then an empty string. A failed result or any
 * exception thrown by the call hands the submission to queueOffline with a status message.
 */
package com.garnevel.stockaudit.ui

import com.garnevel.core.stockops.AuditSessionSubmit
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.stockaudit.R
import kotlinx.coroutines.flow.update

internal suspend fun StockAuditViewModel.postAuditSession(
    client: StockOpsApiClient,
    submit: AuditSessionSubmit,
) {
    try {
        val result = client.postSession(submit)
        if (result.success) {
            // The draft is cleared only once the server reports success, so a failed post keeps
            // it.
            container.clearAuditDraft()
            _state.update {
                it.copy(
                    destination = AuditDestination.Posted,
                    postedReference = result.reference ?: result.auditSessionId?.toString().orEmpty(),
                    status = AuditStatus.None,
                    busy = false,
                )
            }
        } else {
            // Prefer the server's error text; fall back to the generic message when it is missing or blank.
            queueOffline(
                submit,
                result.error?.takeIf { it.isNotBlank() }?.let { AuditStatus.info(it) }
                    ?: AuditStatus.info(R.string.audit_status_post_failed_offline),
            )
        }
    } catch (_: Exception) {
        // Any exception from postSession ends here, and the submission is queued with the
        // saved-offline message.
        queueOffline(submit, AuditStatus.info(R.string.audit_status_saved_offline))
    }
}
