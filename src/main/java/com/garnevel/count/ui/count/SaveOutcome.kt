package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.domain.EarlierCount
import com.garnevel.count.domain.overlapToDecide
import java.math.BigDecimal
import java.util.UUID

/**
 * Save a count for [product]. Without a [decided] resolution an overlap with an earlier count is returned as an ask
 * instead of writing. An existing own row is updated, otherwise a new count is recorded. Throws when no session is running.
 */
internal suspend fun saveOutcome(
    model: CountViewModel,
    decided: ConflictResolution?,
    product: Product,
    earlier: Map<UUID, EarlierCount>,
    count: BigDecimal,
): CountViewModel.SaveOutcome {
    val session = model.container.countSessionStore.current() ?: error("No session is running.")
    // The first of the session's own rows for this product decides between updating it and
    // recording a new count.
    val take =
        ownCountRows(model.loadRows(), session).firstOrNull { it.productId == product.productId }
    val ask =
        if (decided != null) {
            // A decided resolution skips the overlap check entirely, so an earlier count never
            // produces an ask here.
            null
        } else {
            overlapToDecide(
                session,
                product.productId,
                earlier,
                take != null,
            )
        }
    // Returning before any write means nothing is recorded until the caller supplies a resolution.
    ask?.let { return CountViewModel.SaveOutcome.Ask(it) }
    val result =
        if (take != null) {
            model.recorder.updateCount(take, count, session)
        } else {
            // Only an override carries the join's joinsFrom date.
            model.recorder.recordCount(
                product,
                model.container.provisioningStore.credentials()?.storeId,
                count,
                session,
                if (decided == ConflictResolution.Override) session.join?.joinsFrom else null,
            )
        }
    // Rows and the pending count are re-read after the write so the outcome includes it.
    return CountViewModel.SaveOutcome.Saved(session, result, model.loadRows(), model.outbox.pendingCount())
}
