/*
 * Which printer dockets go to; Automatic asks for the Bluetooth grant only on non-Sunmi devices.
 */
package com.garnevel.quickreceive.print

enum class DocketPrinterMode {
    Automatic,
    BuiltIn,
    Bluetooth,
}
