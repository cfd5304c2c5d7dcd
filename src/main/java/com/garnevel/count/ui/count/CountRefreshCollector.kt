package com.garnevel.count.ui.count

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the change signal: on every emission it refreshes the rows,
 * the superseded count and the shared counts.
 */
internal class CountRefreshCollector(private val model: CountViewModel) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data; each emission runs all three refreshes in turn.
     */
    override suspend fun emit(value: Unit) {
        model.refreshRows()
        model.syncSupersededCount()
        model.refreshSharedCounts()
    }
}
