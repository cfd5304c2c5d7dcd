package com.garnevel.core.provisioning

/** Typed reasons the cloud gives for refusing a setup code; [wire] is the body's `code`. */
enum class ProvisionRefusalCode(val wire: String) {
    /** A Lite device's code used on a Full counter. */
    LiteDeviceCode("LiteDeviceCode"),
    /** A code for a stock tool (count, receive, shelf), not a counter. */
    StockToolCode("StockToolCode"),
    /** A kitchen display's code. */
    KdsCode("KdsCode"),
    /** The code's counter is not a full counter. */
    NotAFullCounter("NotAFullCounter"),
    /** A Full counter's code used on a Lite device. */
    FullDeviceCode("FullDeviceCode"),
    ;

    companion object {
        /** The code named by [wire], matched ignoring case and surrounding spaces; null when unknown. */
        fun fromWire(wire: String): ProvisionRefusalCode? =
            entries.firstOrNull { it.wire.equals(wire.trim(), ignoreCase = true) }
    }
}
