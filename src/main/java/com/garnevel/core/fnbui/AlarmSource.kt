package com.garnevel.core.fnbui

/** Source of an alarm order. */
enum class AlarmSource(
    val key: String,
) {
    /** Online store. */
    OnlineStore("store"),

    /** Delivery platform. */
    DeliveryPlatform("platforms"),

    /** Ordered at the table from the QR menu. */
    TableQr("qr"),

    /** Chat channel. */
    PhoneChat("chat"),
}
