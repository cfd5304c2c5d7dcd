package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garnevel.core.stockops.ConsignmentDeliveryDto

/** One row of the deliveries list: the delivery at [index] shown as a card that opens it. */
@Composable
public fun LazyItemScope.DeliveriesItemContent(
    index: Int,
    items: List<ConsignmentDeliveryDto>,
    onOpen: (ConsignmentDeliveryDto) -> Unit,
) {
    // Throws when index lies outside items. The row reads the delivery by position.
    val dto = items[index]
    // Keep one click lambda per (onOpen, delivery) pair across recompositions.
    val open = remember(onOpen, dto) { { onOpen(dto) } }
    DeliveryCard(dto, open)
}
