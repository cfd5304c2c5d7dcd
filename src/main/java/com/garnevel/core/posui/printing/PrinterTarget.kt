package com.garnevel.core.posui.printing

/** The printing backend resolved from the printer selection. */
enum class PrinterTarget {
    Sunmi,
    Bluetooth,
    Network,
    /**
     * The selection resolved to no printing backend.
     */
    None,
}
