package com.garnevel.core.setupui.launch

/** State of the launch-link handoff. */
sealed interface LaunchLinkState {
    data object Idle : LaunchLinkState

    /** `progress` names the current step. */
    data class Working(val progress: String = "") : LaunchLinkState

    /** A launch operation that failed for [reason]. */
    data class Failed(
        val reason: String,
        val wrongMode: String = "",
    ) : LaunchLinkState
}
