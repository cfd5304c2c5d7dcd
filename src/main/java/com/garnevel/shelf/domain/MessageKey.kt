/*
 * Lists the message keys that the UI turns into text, so domain code passes on a key rather than
 * wording. The keys cover claim and pick outcomes, location and storage-temperature mismatches,
 * capacity limits and a group of Reason-prefixed labels.
 */
package com.garnevel.shelf.domain

/** A user-facing message KEY, rendered to text by the UI. Never an English string. */
enum class MessageKey {
    ClaimedByOther, VersionChanged, InsufficientSource, LeaseExpired,
    WrongLocation, LocationRetired, IncompatibleChilled, IncompatibleFrozen, IncompatibleAmbient,
    OverCapacity, PartialNeedsReason, NeedsReview, NotAllowed, NoSource, TaskClosed,
    HoldingGoods, MoreThanPicked,
    PickFirst,
    ClaimFirst,
    AlreadyPicked,
    NotYourTask, LocationNotFound, ProductNotHere, TaskNotFound, Invalid, Unknown,
    ClaimNeedsConnection,
    LeftoverNeedsRoute,
    AlreadyAtTarget, CappedToTarget,
    ReasonEstimatedLow, ReasonConfirmedEmpty, ReasonNoSource, ReasonSellingDown,
    ReasonLowConfidence, ReasonSellDownFinished, ReasonSuccessorSwitched,
    ReasonPartialRemainder, ReasonStaffReported, ReasonRecount,
    ReasonGeneric,
}
