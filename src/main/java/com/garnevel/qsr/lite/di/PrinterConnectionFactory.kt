/*
 * Chooses a printer connection by the target's transport: built-in uses only the app context,
 * Bluetooth uses the context and the target address, network uses the address alone, and USB
 * yields null.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

/**
 * Opens a printer connection for the transport of the given printer target;
 * USB targets get no connection.
 */
class PrinterConnectionFactory(
    private val container: AppContainer,
) {
    /**
     * Each call builds a new connection object.
     */
    suspend fun open(
        ref: PrinterTargetRef,
    ): PrinterConnection? = when (ref.transport) {
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(
            container.appContext,
        )
        PrinterConnectionType.Bluetooth -> {
            BluetoothPrinterConnection(
                container.appContext,
                ref.address,
            )
        }
        PrinterConnectionType.Network -> {
            TcpPrinterConnection(ref.address)
        }
        // Callers must handle a null result for USB targets.
        PrinterConnectionType.Usb -> null
    }
}
