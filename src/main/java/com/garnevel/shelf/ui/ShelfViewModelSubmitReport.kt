package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.messageFor
import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.PendingAction
import java.math.BigDecimal
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

// Queues the report's actions, tries to send them, then records the outcome on the report step.
internal suspend fun ShelfViewModel.submitReportBody(
    actions: List<PendingAction>,
    kind: ReportKind,
    counted: BigDecimal?,
) {
    // Enqueued before any send, so the actions stay queued if offline or on timeout.
    actions.forEach { queue.enqueue(it) }
    scheduleDrain()

    if (_state.value.online) {
        // Bounded wait for the send; on timeout the actions stay queued.
        withTimeoutOrNull(sendTimeoutMillis) {
            submitReportDrain()
            refresh()
        }
    }

    // Re-read from the queue for post-send statuses; keys no longer found are skipped.
    val mine = actions.mapNotNull { queue.find(it.key) }
    // Rejection outranks waiting; the message comes from the first rejected action.
    val rejected = mine.firstOrNull { it.status == ActionStatus.Rejected }
    // Every rejected action is dismissed from the queue.
    val result = if (rejected != null) {
        mine.filter { it.status == ActionStatus.Rejected }.forEach { queue.dismiss(it.key) }
        ReportResult.Refused(messageFor(rejected.outcome ?: Outcome.Unknown, rejected.code, rejected.args))
    } else if (mine.any { it.status == ActionStatus.Waiting }) {
        // One action still waiting makes the whole report Queued.
        ReportResult.Queued(kind)
    } else {
        // Prefer the Count action; for an Empty report fall back to the first action.
        val count = mine.firstOrNull { it.kind == ActionKind.Count }
            ?: if (kind == ReportKind.Empty) mine.firstOrNull() else null
        // Counted falls back from the action's value, to the caller's, to zero for Empty.
        ReportResult.Accepted(
            kind,
            counted = count?.countCounted ?: counted ?: (if (kind == ReportKind.Empty) BigDecimal.ZERO else null),
            receiptNo = mine.firstNotNullOfOrNull { it.receiptNo },
            review = mine.any { it.outcome == Outcome.NeedsReview },
        )
    }

    _state.update { it.copy(report = it.report?.copy(step = ReportStep.Done, result = result)) }
    refresh()
}
