package com.garnevel.core.appupdate

/** UI state for the in-app updater. */
sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    /**
     * The manifest and its required flag travel together in this state.
     */
    data class Available(val manifest: UpdateManifest, val required: Boolean) : UpdateUiState
    /** Download progress in percent; non-positive values are shown as indeterminate. */
    data class Downloading(val percent: Int) : UpdateUiState
    data object Installing : UpdateUiState
    /**
     * afterAttempt defaults to false, so callers pass it only when true.
     */
    data class Error(val message: String, val afterAttempt: Boolean = false) : UpdateUiState
}
