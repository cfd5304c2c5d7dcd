/*
 * Transports a PrinterConnection reports through its connectionType property.
 */
package com.garnevel.core.hardware

enum class PrinterConnectionType { Network, Bluetooth, Usb, BuiltIn }
