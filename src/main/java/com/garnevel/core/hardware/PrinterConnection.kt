package com.garnevel.core.hardware

/**
 * Abstraction over how we reach an ESC/POS receipt printer (network, USB, Bluetooth, built-in).
 * [send] writes pre-rendered ESC/POS bytes.
 */
interface PrinterConnection {
    val connectionId: String
    val connectionType: PrinterConnectionType
    suspend fun send(data: ByteArray)
    suspend fun isAvailable(): Boolean
    /**
     * Does nothing by default, so connections holding no resources need not override it.
     */
    suspend fun close() {}
}
