/*
 * Chooses a printer connection from the target's transport type. Built-in and Bluetooth
 * connections get the app context, and Bluetooth and network connections get the target address.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

/** Opens a [PrinterConnection] for a chosen [PrinterTargetRef]. */
internal class PrinterConnectionFactory(private val c: AppContainer) :
    suspend (PrinterTargetRef) -> PrinterConnection? {
    /**
     * This when has no else branch, so a new transport value will not compile until it is given a
     * branch here.
     */
    override suspend fun invoke(ref: PrinterTargetRef): PrinterConnection? = when (ref.transport) {
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(c.appContext)
        PrinterConnectionType.Bluetooth -> BluetoothPrinterConnection(c.appContext, ref.address)
        PrinterConnectionType.Network -> TcpPrinterConnection(ref.address)
        PrinterConnectionType.Usb -> null // no connection for USB
    }
}
