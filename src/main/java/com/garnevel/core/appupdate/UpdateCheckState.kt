/*
 * Progress of an update check: not started, running, finished or failed.
 */
package com.garnevel.core.appupdate

sealed interface UpdateCheckState {
    data object NotStarted : UpdateCheckState

    data object Checking : UpdateCheckState

    data object Complete : UpdateCheckState

    data object Failed : UpdateCheckState
}
