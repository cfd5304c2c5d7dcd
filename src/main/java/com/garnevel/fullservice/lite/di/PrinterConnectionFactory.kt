/*
 * Maps a printer target's transport type to a new connection. Built-in and Bluetooth connections
 * get the app context, Bluetooth and network connections use the target's address, and USB gives
 * null.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

class PrinterConnectionFactory(private val container: AppContainer) {
    /**
     * This `when` has no else branch, so any new transport type needs its own branch here.
     */
    suspend fun connect(ref: PrinterTargetRef): PrinterConnection? = when (ref.transport) {
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(container.appContext)
        PrinterConnectionType.Bluetooth -> BluetoothPrinterConnection(container.appContext, ref.address)
        PrinterConnectionType.Network -> TcpPrinterConnection(ref.address)
        PrinterConnectionType.Usb -> null // no connection is made for USB printers
    }
}
