/*
 * Enumerates the destinations a hardware scan can be routed to, with no logic.
 */
package com.garnevel.quickreceive.ui

enum class HardwareScanRoute {
    Ignore,
    Cart,
    MatchLine,
    NewVendorItemCode,
    NewVendorItemLocked,
    CaptureFirst,
    StartScanningFirst,
}
