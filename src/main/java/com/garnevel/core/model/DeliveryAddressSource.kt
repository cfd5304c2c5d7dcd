package com.garnevel.core.model

/**
 * Source of the delivery address saved to a ticket.
 *
 * - `Saved` — a saved customer address.
 * - `Pin` — captured from a pinned map location.
 * - `Typed` — manually typed into the address field.
 */
enum class DeliveryAddressSource { Saved, Pin, Typed }
