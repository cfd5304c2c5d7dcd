/*
 * Models a menu scan as idle, scanning or failed; Scanning derives its step statuses and slow hint
 * from elapsed time via MenuScanProgressRules, so only elapsedMs must advance.
 */
package com.garnevel.core.designsystem.components

sealed interface MenuScanPhase {
    data object Idle : MenuScanPhase

    data class Scanning(
        val photoBytes: ByteArray? = null,
        val elapsedMs: Long = 0L,
        val photoIndex: Int = 1,
        val photoTotal: Int = 1,
        val foundCount: Int = 0,
    ) : MenuScanPhase {
        /**
         * Rebuilt on every read from the current elapsedMs.
         */
        val steps: List<MenuScanStep> get() = MenuScanProgressRules.steps(elapsedMs)
        fun isSlowHintVisible(): Boolean = MenuScanProgressRules.isSlowHintVisible(elapsedMs)
    }

    data class Failed(
        val kind: MenuScanErrorKind,
        val detail: String? = null,
    ) : MenuScanPhase
}
