package com.garnevel.core.posui.printing

/** Ways a print design can mismatch the printer it is sent to. */
enum class PrintMismatch {
    /** Page design sent to a thermal printer. */
    PageDesignOnThermalPrinter,

    /** Thermal design sent to a page printer. */
    ThermalDesignOnPagePrinter,

    /** A page design with no page destination. */
    NoPageDestination
}
