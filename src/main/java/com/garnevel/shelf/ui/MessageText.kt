/*
 * Turns domain message keys and raw reason codes into Android string resources for staff-facing
 * text. MessageKey.resId picks a resource id for each key. StaffMessage.text then resolves that id
 * inside composition and fills in the message's arguments. pickReasonRes and leftoverRes match
 * code strings exactly and case-sensitively, so any unlisted or differently cased code gets the
 * fallback text. "Damaged" is listed in both functions and gives a different resource in each.
 */
package com.garnevel.shelf.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.MessageKey
import com.garnevel.shelf.domain.StaffMessage

/** Maps each message key to the string resource shown to staff. */
fun MessageKey.resId(): Int = when (this) {
    // The when is an expression with no else branch, so it must be exhaustive: adding a MessageKey
    // value fails compilation until it gets a resource here.
    MessageKey.ClaimedByOther -> R.string.shelf_msg_claimed_by_other
    MessageKey.VersionChanged -> R.string.shelf_msg_version_changed
    MessageKey.InsufficientSource -> R.string.shelf_msg_insufficient_source
    MessageKey.LeaseExpired -> R.string.shelf_msg_lease_expired
    // ProductNotHere shares the wrong-location text, so staff see the same words for both keys.
    MessageKey.WrongLocation, MessageKey.ProductNotHere -> R.string.shelf_msg_wrong_location
    MessageKey.LocationRetired -> R.string.shelf_msg_location_retired
    MessageKey.IncompatibleChilled -> R.string.shelf_msg_incompatible_chilled
    MessageKey.IncompatibleFrozen -> R.string.shelf_msg_incompatible_frozen
    MessageKey.IncompatibleAmbient -> R.string.shelf_msg_incompatible_ambient
    MessageKey.OverCapacity -> R.string.shelf_msg_over_capacity
    MessageKey.PartialNeedsReason -> R.string.shelf_msg_partial_needs_reason
    MessageKey.NeedsReview -> R.string.shelf_msg_needs_review
    MessageKey.NotAllowed -> R.string.shelf_msg_not_allowed
    MessageKey.NoSource -> R.string.shelf_msg_no_source
    MessageKey.TaskClosed -> R.string.shelf_msg_task_closed
    MessageKey.HoldingGoods -> R.string.shelf_msg_holding_goods
    MessageKey.MoreThanPicked -> R.string.shelf_msg_more_than_picked
    MessageKey.PickFirst -> R.string.shelf_msg_pick_first
    MessageKey.ClaimFirst -> R.string.shelf_msg_claim_first
    MessageKey.AlreadyPicked -> R.string.shelf_msg_already_picked
    MessageKey.NotYourTask -> R.string.shelf_msg_not_your_task
    MessageKey.LocationNotFound -> R.string.shelf_msg_location_not_found
    MessageKey.TaskNotFound -> R.string.shelf_msg_task_not_found
    MessageKey.Invalid -> R.string.shelf_msg_invalid
    MessageKey.Unknown -> R.string.shelf_msg_unknown
    MessageKey.ClaimNeedsConnection -> R.string.shelf_msg_claim_needs_connection
    MessageKey.LeftoverNeedsRoute -> R.string.shelf_msg_leftover_needs_route
    MessageKey.AlreadyAtTarget -> R.string.shelf_msg_already_at_target
    MessageKey.CappedToTarget -> R.string.shelf_msg_capped_to_target
    // From here on, keys map to the shelf_reason_ resources rather than the shelf_msg_ ones.
    MessageKey.ReasonEstimatedLow -> R.string.shelf_reason_estimated_low
    MessageKey.ReasonConfirmedEmpty -> R.string.shelf_reason_confirmed_empty
    MessageKey.ReasonNoSource -> R.string.shelf_reason_no_source
    MessageKey.ReasonSellingDown -> R.string.shelf_reason_selling_down
    MessageKey.ReasonLowConfidence -> R.string.shelf_reason_low_confidence
    MessageKey.ReasonSellDownFinished -> R.string.shelf_reason_sell_down_finished
    MessageKey.ReasonSuccessorSwitched -> R.string.shelf_reason_successor_switched
    MessageKey.ReasonPartialRemainder -> R.string.shelf_reason_partial_remainder
    MessageKey.ReasonStaffReported -> R.string.shelf_reason_staff_reported
    MessageKey.ReasonRecount -> R.string.shelf_reason_recount
    MessageKey.ReasonGeneric -> R.string.shelf_reason_generic
}

/**
 * This must be composable because stringResource reads resources from the current composition, so
 * only composable code can call it.
 */
@Composable
fun StaffMessage.text(): String {
    val resource = key.resId()

    // args is spread as vararg format arguments that fill the resource's placeholders in order;
    // for example, two args fill the first and second placeholders.
    return stringResource(resource, *args.toTypedArray())
}

/** Unknown reason codes fall back to the "other" text. */
fun pickReasonRes(code: String): Int = when (code) {
    "Damaged" -> R.string.shelf_pick_reason_damaged
    "Expired" -> R.string.shelf_pick_reason_expired
    "BinShort" -> R.string.shelf_pick_reason_bin_short
    "NotFound" -> R.string.shelf_pick_reason_not_found
    else -> R.string.shelf_pick_reason_other
}

/** Unknown leftover codes fall back to "other shelf". */
fun leftoverRes(code: String): Int = when (code) {
    "ReturnToSource" -> R.string.shelf_leftover_back
    "Damaged" -> R.string.shelf_leftover_damaged
    else -> R.string.shelf_leftover_other_shelf
}
