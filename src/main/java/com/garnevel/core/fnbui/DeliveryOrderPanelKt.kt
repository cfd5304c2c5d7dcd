package com.garnevel.core.fnbui

import androidx.compose.runtime.MutableState
import com.garnevel.core.model.DeliveryAddressSource
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getDraft(state: MutableState<DeliveryOrderDraft>): DeliveryOrderDraft = state.value

private fun getLooking(state: MutableState<Boolean>): Boolean = state.value

private fun setLooking(state: MutableState<Boolean>, value: Boolean) {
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
  // Skips phones with fewer than seven digits, and skips while another lookup is running so only
  // one runs at a time.
  if (DeliveryOrderRules.digits(phone).length < 7 || getLooking(lookingState)) {
    return
  }

  // Set before launching so a repeated call hits the guard above until this lookup finishes.
  setLooking(lookingState, true)
  scope.launch {
    // Any failure from onLookupMember becomes null and is handled as no member.
    val member = runCatching { onLookupMember(phone) }.getOrNull()
    setLooking(lookingState, false)
    // Set even when no member was found or the lookup failed.
    setLookedUp(lookedUpState, true)
    // Read after the lookup so edits made meanwhile are kept.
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
        selectedAddressIndex = 0,
      ),
    )
  }
}
