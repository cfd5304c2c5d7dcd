package com.garnevel.service.lite.ui.today

/**
 * Operator-facing notices on the Today screen; the UI maps each value to its string resource.
 */
enum class TodayNotice {
    /**
     * Adding a value also needs its string mapping in the UI.
     */
    RefreshFailed,
    MoveRefused,
    ServiceMissing,
}
