package com.garnevel.feature.checkout

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.Ticket

/**
 * Marks a counter sale's fulfilment path: a takeaway order is picked up at the counter
 * ([DeliveryOptions.PickUp]), anything else is eaten here ([DeliveryOptions.DineIn]). Reading
 * `delivery == PickUp` back gives the takeaway flag again; the lines are left as they are.
 */
fun Ticket.withCounterServiceMode(takeaway: Boolean): Ticket =
    copy(delivery = if (takeaway) DeliveryOptions.PickUp else DeliveryOptions.DineIn)
