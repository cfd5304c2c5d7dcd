package com.garnevel.core.model

/**
 * Reason a ticket cannot be routed to delivery.
 *
 * - `None` — not blocked.
 * - `ChannelOff` — delivery is switched off.
 * - `NoAddress` — no delivery address.
 * - `OutsideArea` — delivery address is outside the delivery area.
 */
enum class DeliveryBlock { None, ChannelOff, NoAddress, OutsideArea }
