package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.CounterDeliveryChannel
import com.garnevel.core.model.DeliveryAddressSource
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote
import com.garnevel.core.model.DeliveryZone
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

private fun selectChannel(
    channel: CounterDeliveryChannel,
    state: MutableState<DeliveryOrderDraft>,
) {
    writeDraft(state, readDraft(state).copy(channel = channel))
}

// Shows a spinner while the lookup runs, otherwise the lookup button.
@Composable
private fun LookupButton(
    state: MutableState<DeliveryOrderDraft>,
    scope: CoroutineScope,
    pricingSource: DeliveryPricingSource,
    quoteState: MutableState<DeliveryQuote?>,
    hasLookedUp: MutableState<Boolean>,
) {
    when {
        isLookupLoading(hasLookedUp) -> CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
        else -> {
            // The lookup action is remembered so that recomposition does not build a new click
            // handler unless one of these keys changes.
            val onLookup =
                remember(
                    state,
                    scope,
                    pricingSource,
                    quoteState,
                ) {
                DeliveryOrderLookupAction(
                    scope = scope,
                    state = state,
                    hasLookedUpState = hasLookedUp,
                    pricingSource = pricingSource,
                    quoteState = quoteState,
                )
            }
            IconButton(
                onClick = onLookup,
                modifier = Modifier.fnbTestTag("btnDeliveryLookup"),
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Lookup order",
                )
            }
        }
    }
}

private fun selectSavedAddress(
    index: Int,
    state: MutableState<DeliveryOrderDraft>,
) {
    val addr = readDraft(state)
    // Picking a saved address also switches the source to Saved, so the index and the source
    // always change together.
    writeDraft(
        state,
        addr.copy(addressSource = DeliveryAddressSource.Saved, savedAddressIndex = index),
    )
}

// Tapping the selected zone again clears the selection.
private fun selectZone(
    selected: Boolean,
    zone: DeliveryZone,
    state: MutableState<DeliveryOrderDraft>,
) {
    val addr = readDraft(state)
    writeDraft(
        state,
        addr.copy(deliveryZoneId = if (selected) null else zone.deliveryZoneId),
    )
}

// Books the delivery, first asking for an approval reason when the rules require one.
private fun bookDelivery(
    quote: DeliveryQuote?,
    snapshot: DeliveryPricingSnapshot,
    onNeedReason: ((String) -> Unit) -> Unit,
    onBooked: (DeliveryOrderDraft) -> Unit,
    state: MutableState<DeliveryOrderDraft>,
) {
    // Without a quote or a delivery fee product there is nothing to book, so the call does nothing
    // and onBooked is never invoked.
    if (quote == null) return
    val productId = snapshot.deliveryFeeProductId ?: return

    if (DeliveryOrderRules.needsApproval(readDraft(state))) {
        // The draft is read once here and captured, so the booking uses the draft as it stood when
        // booking was requested, not any edits made while the reason is being entered.
        val draft = readDraft(state)
        onNeedReason { reason ->
            bookDeliveryWithNote(onBooked, draft, quote, productId, reason)
        }
    } else {
        // No approval is needed on this path, so the booking carries a null reason.
        onBooked(DeliveryOrderRules.book(readDraft(state), quote, productId, null))
    }
}

private fun bookDeliveryWithNote(
    onBooked: (DeliveryOrderDraft) -> Unit,
    draft: DeliveryOrderDraft,
    quote: DeliveryQuote,
    productId: UUID,
    reason: String?,
) {
    onBooked(DeliveryOrderRules.book(draft, quote, productId, reason))
}
