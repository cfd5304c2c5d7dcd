package com.garnevel.core.hardware

/**
 * One bonded Bluetooth printer.
 *
 * @property name Display name of the device.
 * @property address MAC address of the device.
 */
data class BondedBluetoothPrinter(val name: String, val address: String)
