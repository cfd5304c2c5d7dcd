package com.garnevel.core.sync

/**
 * The outcome of one drain call. Unlike [DrainOutcome], which describes a single batch response on the
 * transport seam, this sums up the whole call in one of three shapes.
 */
sealed interface DrainCycleResult {

    /** Nothing was drained. */
    data object Idle : DrainCycleResult

    /**
     * The drain made progress: [drained] entries were sent and [pruned] entries were dropped locally.
     * [supersededStockTakes] counts stock takes the server superseded, [resolvedConflict] carries a conflict
     * that was resolved on the way, and [haltedStatus] is the status that halted the run, if any.
     */
    data class Progressed(
        val drained: Int,
        val pruned: Int,
        val supersededStockTakes: Int = 0,
        val resolvedConflict: ResolvedDrainConflict? = null,
        val haltedStatus: Int? = null,
    ) : DrainCycleResult

    /** The drain stopped on a server rejection with [httpStatus]. */
    data class Rejected(val httpStatus: Int) : DrainCycleResult
}
