/*
 * Runs the scan phase as a pure state machine: a caller starts a Scanning phase, feeds it time
 * deltas, and may cancel to Idle or fail; nothing is stored here, each call returns a new value.
 */
package com.garnevel.core.designsystem.components

object MenuScanProgressRules {
    const val STEP_ONE_DONE_MS = 800L
    const val STEP_TWO_DONE_MS = 6_000L
    const val SLOW_HINT_MS = 45_000L

    /**
     * Steps progress in order: 3000 ms gives PhotoSent Done, ReadingDishes Active, BuildingMenu
     * Pending; BuildingMenu reaches Done only when completed is true.
     */
    fun steps(elapsedMs: Long, completed: Boolean = false): List<MenuScanStep> {
        if (completed) {
            return listOf(
                MenuScanStep(MenuScanStepId.PhotoSent, MenuScanStepStatus.Done),
                MenuScanStep(MenuScanStepId.ReadingDishes, MenuScanStepStatus.Done),
                MenuScanStep(MenuScanStepId.BuildingMenu, MenuScanStepStatus.Done),
            )
        }
        // Negative times count as zero, leaving PhotoSent Active and the rest Pending.
        val elapsed = elapsedMs.coerceAtLeast(0L)
        val s1 = if (elapsed >= STEP_ONE_DONE_MS) MenuScanStepStatus.Done else MenuScanStepStatus.Active
        val s2 = when {
            elapsed >= STEP_TWO_DONE_MS -> MenuScanStepStatus.Done
            elapsed >= STEP_ONE_DONE_MS -> MenuScanStepStatus.Active
            else -> MenuScanStepStatus.Pending
        }
        val s3 = if (elapsed >= STEP_TWO_DONE_MS) MenuScanStepStatus.Active else MenuScanStepStatus.Pending
        return listOf(
            MenuScanStep(MenuScanStepId.PhotoSent, s1),
            MenuScanStep(MenuScanStepId.ReadingDishes, s2),
            MenuScanStep(MenuScanStepId.BuildingMenu, s3),
        )
    }

    /**
     * Clamps index and total to at least 1 and found count to at least 0; elapsed time starts at
     * zero.
     */
    fun start(
        photoBytes: ByteArray? = null,
        photoIndex: Int = 1,
        photoTotal: Int = 1,
        foundCount: Int = 0,
    ): MenuScanPhase.Scanning = MenuScanPhase.Scanning(
        photoBytes = photoBytes,
        photoIndex = photoIndex.coerceAtLeast(1),
        photoTotal = photoTotal.coerceAtLeast(1),
        foundCount = foundCount.coerceAtLeast(0),
    )

    /**
     * Non-scanning phases pass through unchanged; negative deltas add nothing, so elapsed time
     * never decreases.
     */
    fun advance(phase: MenuScanPhase, deltaMs: Long): MenuScanPhase {
        if (phase !is MenuScanPhase.Scanning) return phase
        return phase.copy(elapsedMs = phase.elapsedMs + deltaMs.coerceAtLeast(0L))
    }

    fun cancel(): MenuScanPhase = MenuScanPhase.Idle

    fun fail(kind: MenuScanErrorKind, detail: String? = null): MenuScanPhase.Failed =
        MenuScanPhase.Failed(kind = kind, detail = detail)

    fun isSlowHintVisible(elapsedMs: Long): Boolean = elapsedMs >= SLOW_HINT_MS
}
