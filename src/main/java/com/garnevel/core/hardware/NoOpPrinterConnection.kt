/*
 * Printer connection that discards sent bytes and always reports itself unavailable, identified as
 * "noop" with the BuiltIn type.
 */
package com.garnevel.core.hardware

class NoOpPrinterConnection : PrinterConnection {
    override val connectionId: String = "noop"
    override val connectionType: PrinterConnectionType = PrinterConnectionType.BuiltIn
    override suspend fun send(data: ByteArray) {}
    override suspend fun isAvailable(): Boolean = false
}
