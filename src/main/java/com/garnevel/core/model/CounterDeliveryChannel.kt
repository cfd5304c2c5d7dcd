package com.garnevel.core.model

/** Counter-entry shortcut for a delivery contact surface: which pricing tier it
 *  is billed at, and which order-side contact it maps onto. */
enum class CounterDeliveryChannel(
    val pricingChannel: DeliveryChannel,
    val orderChannel: OrderChannel,
) {
    Phone(DeliveryChannel.Phone, OrderChannel.Telephone),
    /**
     * WhatsApp and Line share the Chat pricing tier; only their order channel tells them apart.
     */
    WhatsApp(DeliveryChannel.Chat, OrderChannel.WhatsApp),
    Line(DeliveryChannel.Chat, OrderChannel.LineOa),
}
