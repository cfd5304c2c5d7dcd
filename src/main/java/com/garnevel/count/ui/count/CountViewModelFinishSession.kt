package com.garnevel.count.ui.count

import com.garnevel.count.domain.HeldCount
import com.garnevel.count.ui.posted.PostedScope

/**
 * Finishes the current count session: releases the held count of a
 * rolled-forward session when it has no rows left to post, hands the
 * session's own counted rows to the posted screen, then ends the session.
 */
fun CountViewModel.finishSession() {
    // Session and store id are read up front, before finish() below ends the session.
    val priorSession = container.countSessionStore.current()
    val priorStoreId = container.provisioningStore.credentials()?.storeId
    // A rolled-forward session's held count is released once nothing is left to post.
    priorSession?.takeIf { it.isRolledForward }?.let { rolled ->
        val held = HeldCount.from(session = rolled, storeId = priorStoreId)
        // The held count stays held while any of its rows still await posting.
        if (container.heldCountPoster.rows(held).isEmpty()) {
            container.heldCountStore.release(held)
        }
    }
    // The ids of the rows this session counted itself scope the posted
    // screen; without any, no scope is passed.
    val finishingSession = priorSession?.takeIf { !it.isRolledForward }
    val ownFinishedIds = finishingSession
        ?.let { session -> ownCountRows(loadRows(), session).map { it.stockTakeId }.takeIf { ids -> ids.isNotEmpty() } }
    container.postedViewModel.begin(
        ownFinishedIds?.let {
            // The !! holds because ownFinishedIds is non-null only when finishingSession is
            // non-null.
            PostedScope(finishingSession!!, priorStoreId, it)
        },
    )
    container.countSessionStore.finish()
}
