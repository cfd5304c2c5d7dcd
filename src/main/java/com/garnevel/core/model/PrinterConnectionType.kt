/*
 * Lists the four transports a printer can be reached over.
 */
package com.garnevel.core.model

enum class PrinterConnectionType {
    Network,
    Bluetooth,
    Usb,
    BuiltIn,
}
