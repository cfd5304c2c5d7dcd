package com.garnevel.feature.waiter.di

import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

/** Provides a printer connection object for a printer target */
internal class PrinterConnectionFactory(private val container: WaiterContainer) {

    /** Creates a printer connection object for the printer target, or null for USB targets */
    suspend fun create(ref: PrinterTargetRef): PrinterConnection? = when (ref.transport) {
        // Network and Bluetooth targets both take their address from ref.address.
        PrinterConnectionType.Network -> TcpPrinterConnection(ref.address)
        // The built-in printer needs no address, only the app context.
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(container.appContext)
        PrinterConnectionType.Bluetooth -> BluetoothPrinterConnection(container.appContext, ref.address)
        // USB gives null, so callers must handle having no connection.
        PrinterConnectionType.Usb -> null
    }
}
