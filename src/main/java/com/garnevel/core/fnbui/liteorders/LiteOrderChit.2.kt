package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.fnbui.KitchenDispatcher
import com.garnevel.core.fnbui.KitchenPaperResult
import com.garnevel.core.model.Ticket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaitable wrapper over [KitchenDispatcher.printServerFired]: resumes with
 * whether the chit was printed ([KitchenPaperResult.Printed]).
 * A Pending result is ignored and leaves the continuation waiting for the
 * final result or for cancellation.
 */
suspend fun KitchenDispatcher.printAppOrderChit(ticket: Ticket, heading: String): Boolean =
    suspendCancellableCoroutine { cont ->
        printServerFired(ticket, heading) { result ->
            if (result != KitchenPaperResult.Pending && cont.isActive) {
                // Any final result other than Printed resumes with false. The isActive check stops
                // a second final callback from resuming again, which would throw, and skips
                // results that arrive after cancellation.
                cont.resume(result == KitchenPaperResult.Printed)
            }
        }
    }
