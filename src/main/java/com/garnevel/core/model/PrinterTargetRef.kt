package com.garnevel.core.model

/**
 * Transport-identity key for a printer target. Targets with the same transport and
 * normalized address share one [key].
 */
data class PrinterTargetRef(
    val transport: PrinterConnectionType,
    /** MAC / host:port / USB identifier; ignored for [BuiltIn]. */
    val address: String = "",
    /** Target columns; not part of [key]. */
    val columns: Int = 42,
) {
    val key: String
        get() = when (transport) {
            // All built-in targets share one key.
            PrinterConnectionType.BuiltIn -> "sunmi"
            PrinterConnectionType.Bluetooth -> "bt:${address.trim().uppercase()}"
            PrinterConnectionType.Network -> {
                // Any colon counts as a port separator, so an address containing a colon never
                // gets the default port.
                val normal = address.trim().lowercase()
                // Host-only gets the default port so it matches host:9100.
                val withPort = if (':' in normal) normal else "$normal:$DEFAULT_PORT"
                "net:$withPort"
            }
            PrinterConnectionType.Usb -> "usb:${address.trim().lowercase()}"
        }

    private companion object {
        const val DEFAULT_PORT = 9100
    }
}
