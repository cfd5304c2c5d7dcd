package com.garnevel.coffee.lite.di

import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

// Resolves a printer target to a live PrinterConnection. BuiltIn = the Sunmi
// internal printer, Bluetooth = a paired Bluetooth printer, Network = a LAN
// printer. Usb gets no connection, so it returns null.
internal class PrinterConnectionResolver(private val container: AppContainer) {
    /**
     * A new connection is built on every call; nothing is cached or reused.
     */
    suspend fun resolve(ref: PrinterTargetRef): PrinterConnection? = when (ref.transport) {
        // The built-in printer needs no address, so ref.address is ignored here.
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(container.appContext)
        // ref.address is read as a Bluetooth device address here and as a network address for
        // Network.
        PrinterConnectionType.Bluetooth -> BluetoothPrinterConnection(container.appContext, ref.address)
        PrinterConnectionType.Network -> TcpPrinterConnection(ref.address)
        PrinterConnectionType.Usb -> null
    }
}
