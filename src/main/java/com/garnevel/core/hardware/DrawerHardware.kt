package com.garnevel.core.hardware

/**
 * The printer's cash-drawer operations: kick the drawer open and, where the
 * drawer reports it, read whether it is open.
 */
interface DrawerHardware {
    /**
     * Kicks the cash drawer on [pin], with an [onMs]/[offMs] pulse timing.
     */
    suspend fun openCashDrawer(pin: Int = 0, onMs: Int = 50, offMs: Int = 500): DrawerOpenResult

    /** What the attached drawer supports. */
    val drawerCapabilities: DrawerCapabilities

    /**
     * Reads the drawer's open/closed state.
     *
     * [openWhenHigh] selects the polarity of the drawer-open sensor.
     */
    suspend fun readCashDrawerStatus(openWhenHigh: Boolean): DrawerState
}
