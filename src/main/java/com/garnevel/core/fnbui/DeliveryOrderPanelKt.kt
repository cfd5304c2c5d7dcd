/*
 * Holds the state logic and lookup button of a delivery order panel, working on three Compose
 * MutableState holders: the order draft, a lookup-running flag and a looked-up flag. A member
 * lookup sets the running flag, calls the supplied suspend function in a coroutine, clears the
 * flag, then rewrites the draft only if the phone is unchanged. The selection helpers each replace
 * the draft with a copy that changes one or two fields. Booking needs a quote and a delivery fee
 * product id, then either books at once or first waits for an approval reason through a callback.
 */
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
import com.garnevel.core.model.DeliveryBooking
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote
import com.garnevel.core.model.DeliveryZone
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors only read or write value; in this code every draft change goes through setDraft
 * with a new copy rather than by changing the held object.
 */
private fun getDraft(state: MutableState<DeliveryOrderDraft>): DeliveryOrderDraft = state.value

private fun getLooking(state: MutableState<Boolean>): Boolean = state.value

private fun setLooking(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setDraft(state: MutableState<DeliveryOrderDraft>, value: DeliveryOrderDraft) {
  state.value = value
}

private fun getLookedUp(state: MutableState<Boolean>): Boolean = state.value

private fun setLookedUp(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/** Formats an amount with the given currency symbol for the panel. */
internal fun panelMoney(symbol: String, amount: BigDecimal): String =
  deliveryMoney(symbol, amount)

/**
 * Looks up a member in the background when the trimmed phone has at least seven digits and no
 * lookup is running. A member with saved addresses switches the address source to Saved;
 * otherwise a Saved source falls back to Typed. A failed lookup counts as no member.
 */
internal fun lookupDeliveryMember(
  scope: CoroutineScope,
  draftState: MutableState<DeliveryOrderDraft>,
  lookingState: MutableState<Boolean>,
  onLookupMember: suspend (String) -> DeliveryMember?,
  lookedUpState: MutableState<Boolean>,
) {
  val phone = getDraft(draftState).phone.trim()
  // Returning early while a lookup runs means repeated taps start at most one lookup coroutine at
  // a time.
  if (DeliveryOrderRules.digits(phone).length < 7 || getLooking(lookingState)) {
    return
  }

  // The flag is set before launching, so the button shows the spinner on its next recomposition
  // even before the coroutine starts.
  setLooking(lookingState, true)
  scope.launch {
    // runCatching turns any exception from onLookupMember, cancellation included, into null, so a
    // failed call is treated like a phone with no member.
    val member = runCatching { onLookupMember(phone) }.getOrNull()
    // The flag is cleared before the phone check, so a discarded result still gives the button
    // back.
    setLooking(lookingState, false)
    // A member found for a phone that has since been changed is not attached.
    if (getDraft(draftState).phone.trim() != phone) return@launch
    setLookedUp(lookedUpState, true)
    // The draft is read again after the suspension so fields edited during the lookup are kept.
    // Example: a member with two saved addresses gives source Saved and index 0, while a null
    // member keeps the typed name and turns a Saved source into Typed.
    val current = getDraft(draftState)
    setDraft(
      draftState,
      current.copy(
        customerName = member?.name ?: getDraft(draftState).customerName,
        member = member,
        source =
          if (!member?.addresses.isNullOrEmpty()) DeliveryAddressSource.Saved
          else getDraft(draftState).source.takeIf { it != DeliveryAddressSource.Saved }
              ?: DeliveryAddressSource.Typed,
        savedIndex = 0,
      ),
    )
  }
}

private fun selectChannel(
    channel: CounterDeliveryChannel,
    state: MutableState<DeliveryOrderDraft>,
) {
    setDraft(state, getDraft(state).copy(channel = channel))
}

// Shows a spinner while the lookup runs, otherwise the lookup button.
@Composable
private fun LookupButton(
    state: MutableState<DeliveryOrderDraft>,
    scope: CoroutineScope,
    looking: MutableState<Boolean>,
    onLookupMember: suspend (String) -> DeliveryMember?,
    hasLookedUp: MutableState<Boolean>,
) {
    when {
        getLooking(looking) -> CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
        else -> {
            // The lambda is rebuilt only when one of these four keys changes; hasLookedUp is not a
            // key, so the lambda keeps the holder it captured when it was built.
            val onLookup =
                remember(
                    state,
                    scope,
                    looking,
                    onLookupMember,
                ) {
                { lookupDeliveryMember(scope, state, looking, onLookupMember, hasLookedUp) }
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
    val addr = getDraft(state)
    // Source and index are set together, so choosing a saved address also switches the draft to
    // saved mode.
    setDraft(
        state,
        addr.copy(source = DeliveryAddressSource.Saved, savedIndex = index),
    )
}

// Tapping the selected zone again clears the selection.
private fun selectZone(
    selected: Boolean,
    zone: DeliveryZone,
    state: MutableState<DeliveryOrderDraft>,
) {
    val addr = getDraft(state)
    // Example: with selected true zoneId becomes null; with selected false it becomes this zone's
    // deliveryZoneId.
    setDraft(
        state,
        addr.copy(zoneId = if (selected) null else zone.deliveryZoneId),
    )
}

// Books the delivery, first asking for an approval reason when the rules require one.
private fun bookDelivery(
    quote: DeliveryQuote?,
    snapshot: DeliveryPricingSnapshot,
    onNeedReason: ((String) -> Unit) -> Unit,
    onBooked: (DeliveryBooking) -> Unit,
    state: MutableState<DeliveryOrderDraft>,
) {
    // Without a quote or a fee product id nothing is booked and onBooked is not called.
    if (quote == null) return
    val productId = snapshot.deliveryFeeProductId ?: return

    if (DeliveryOrderRules.needsApproval(getDraft(state))) {
        // The draft is captured now, so a booking made after the reason is given uses the draft as
        // it was when booking was asked for.
        val draft = getDraft(state)
        onNeedReason { reason ->
            bookDeliveryWithNote(onBooked, draft, quote, productId, reason)
        }
    } else {
        // No approval is needed here, so the note passed to book is null.
        onBooked(DeliveryOrderRules.book(getDraft(state), quote, productId, null))
    }
}

private fun bookDeliveryWithNote(
    onBooked: (DeliveryBooking) -> Unit,
    draft: DeliveryOrderDraft,
    quote: DeliveryQuote,
    productId: UUID,
    reason: String?,
) {
    onBooked(DeliveryOrderRules.book(draft, quote, productId, reason))
}
