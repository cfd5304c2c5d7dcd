package com.garnevel.core.appupdate.ui

/**
 * A when over these three values must handle each one.
 */
internal enum class KhaiDLaunchGateState {
    Launch,
    Content,
    Required,
}
