package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Ticket
import java.util.UUID

/** The counter-goods id set among the products on [ticket]. */
internal suspend fun OrderViewModel.counterGoodsIds(ticket: Ticket): Set<UUID> =
    container.counterGoodsIds(ticket.items.map { it.productId })
