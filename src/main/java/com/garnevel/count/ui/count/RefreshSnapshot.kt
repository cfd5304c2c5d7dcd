package com.garnevel.count.ui.count

import com.garnevel.core.model.StockTake

/** Re-read the rows and the pending outbox count. */
internal suspend fun refreshSnapshot(model: CountViewModel): Pair<List<StockTake>, Long> =
    model.loadRows() to model.outbox.pendingCount()
