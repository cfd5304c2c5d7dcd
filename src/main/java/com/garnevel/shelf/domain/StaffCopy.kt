package com.garnevel.shelf.domain

import com.garnevel.shelf.net.Outcome
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Where staff-facing words come from: domain outcomes and reason codes are turned
 * into a [StaffMessage] (a [MessageKey] plus its arguments).
 */

/** Format an instant into the zone a staff member is standing in; unparseable input is returned as is. */
fun clockOf(raw: String?, zone: ZoneId = ZoneId.systemDefault()): String {
    // Null or blank input gives an empty string, not the raw value, so a missing Until leaves the
    // lease time empty.
    if (raw.isNullOrBlank()) return ""
    // Any parse failure, such as text without an offset, is swallowed and the raw text is shown
    // unchanged.
    return runCatching {
        // Converts the instant, not just the wall clock. For example, 14:30 at +02:00 shown in a
        // UTC zone becomes 12:30.
        OffsetDateTime.parse(raw).atZoneSameInstant(zone)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault(raw)
}

/**
 * Words for any problem. ONE place that turns a domain fact into a sentence, so
 * the sentence is the same wherever that problem can happen.
 *
 * [args] are the error's details, keyed by property name (for example `Scanned`,
 * `Expected`, `Product`, `Until`).
 */
fun messageFor(
    outcome: Outcome,
    code: String?,
    args: Map<String, String>,
    zone: ZoneId = ZoneId.systemDefault(),
): StaffMessage {
    // Detail value, or the default when it is missing or blank.
    fun arg(key: String, default: String = "") = args[key]?.ifBlank { null } ?: default

    // The specific exception, not just its class, when the server names it.
    when (code) {
        "MoreThanPicked" ->
            return StaffMessage(MessageKey.MoreThanPicked, args = listOf(arg("Picked")))
        "PartialNeedsReason" ->
            return StaffMessage(MessageKey.PartialNeedsReason, args = listOf(arg("Suggested")))
        "TaskClosed" -> return StaffMessage(MessageKey.TaskClosed)
        "HoldingGoods" -> return StaffMessage(MessageKey.HoldingGoods, args = listOf(arg("Picked")))
        "InsufficientSource" ->
            return StaffMessage(MessageKey.InsufficientSource, args = listOf(arg("Free", "0"), arg("From", "Backroom")))
        "AlreadyPicked" -> return StaffMessage(MessageKey.AlreadyPicked)
        "CappedToTarget" ->
            return StaffMessage(MessageKey.CappedToTarget, args = listOf(arg("Quantity", "0"), arg("Asked", "0"), arg("Now", "0")))
        "VersionChanged" -> return StaffMessage(MessageKey.VersionChanged, args = listOf(arg("By", "Someone")))
        "Incompatible" ->
            return StaffMessage(
                when (args["Problem"]) {
                    "MustStayFrozen" -> MessageKey.IncompatibleFrozen
                    "AmbientOnly" -> MessageKey.IncompatibleAmbient
                    else -> MessageKey.IncompatibleChilled
                },
                args = listOf(arg("Product")),
            )
        "LocationRetired" -> return StaffMessage(MessageKey.LocationRetired, args = listOf(arg("Scanned")))
        "TaskNotFound" -> return StaffMessage(MessageKey.TaskNotFound)
        "NothingToMove", "NoSource" -> return StaffMessage(MessageKey.NoSource, args = listOf(arg("Product")))
        "WrongLocation", "ProductNotHere" ->
            return StaffMessage(MessageKey.WrongLocation, args = listOf(arg("Scanned"), arg("Expected")))
        "PickFirst" -> return StaffMessage(MessageKey.PickFirst)
        "NeedsReview" -> return StaffMessage(MessageKey.NeedsReview, args = listOf(arg("Counted"), arg("Expected")))
        "AlreadyAtTarget" ->
            return StaffMessage(MessageKey.AlreadyAtTarget, args = listOf(arg("Location"), arg("Now", "0"), arg("Target", "0")))
        "LocationNotFound" -> return StaffMessage(MessageKey.LocationNotFound, args = listOf(arg("Scanned")))
        "LeaseExpired" -> return StaffMessage(MessageKey.LeaseExpired, args = listOf(clockOf(args["Until"], zone)))
        "ClaimedByOther" -> return StaffMessage(MessageKey.ClaimedByOther, args = listOf(arg("Name", "Someone")))
        "ClaimFirst" -> return StaffMessage(MessageKey.ClaimFirst)
        "NotYourTask" -> return StaffMessage(MessageKey.NotYourTask)
        "OverCapacity" -> return StaffMessage(MessageKey.OverCapacity, args = listOf(arg("Fits", "0")))
    }

    // Otherwise, fall back to the outcome's class.
    return when (outcome) {
        // Reached only when the code is null or unrecognised. These branches repeat the code
        // branches' keys, arguments and defaults, so a problem reads the same whether or not the
        // server sent a code.
        Outcome.ClaimedByOther -> StaffMessage(MessageKey.ClaimedByOther, args = listOf(arg("Name", "Someone")))
        Outcome.VersionChanged -> StaffMessage(MessageKey.VersionChanged, args = listOf(arg("By", "Someone")))
        Outcome.InsufficientSource -> StaffMessage(MessageKey.InsufficientSource, args = listOf(arg("Free", "0"), arg("From", "Backroom")))
        Outcome.LeaseExpired -> StaffMessage(MessageKey.LeaseExpired, args = listOf(clockOf(args["Until"], zone)))
        Outcome.WrongLocation -> StaffMessage(MessageKey.WrongLocation, args = listOf(arg("Scanned"), arg("Expected")))
        // Without a code there is no Problem detail to choose from, so this uses the same chilled
        // key as the code branch's fallback.
        Outcome.Incompatible -> StaffMessage(MessageKey.IncompatibleChilled, args = listOf(arg("Product")))
        Outcome.OverCapacity -> StaffMessage(MessageKey.OverCapacity, args = listOf(arg("Fits", "0")))
        Outcome.NeedsReview -> StaffMessage(MessageKey.NeedsReview, args = listOf(arg("Counted"), arg("Expected")))
        Outcome.NotAllowed -> StaffMessage(MessageKey.NotAllowed)
        // A bare NotFound is shown as a missing task. LocationNotFound is used only when the
        // server names that code.
        Outcome.NotFound -> StaffMessage(MessageKey.TaskNotFound)
        // Outcomes not listed here fall through to Unknown, so every outcome still yields a
        // message.
        Outcome.Invalid -> StaffMessage(MessageKey.Invalid)
        else -> StaffMessage(MessageKey.Unknown)
    }
}

/**
 * Label a shortage from the task's [reasonCode] and its [args]; unknown codes get
 * a generic label, so it is never blank.
 */
fun reasonFor(reasonCode: String, args: Map<String, String>): StaffMessage {
    // Detail value, or the default when it is missing or blank.
    fun arg(key: String, default: String = "") = args[key]?.ifBlank { null } ?: default
    // Unknown codes get the generic reason, and numeric slots default to "0", so the label is
    // never blank or short of arguments.
    return when (reasonCode) {
        "EstimatedLow" ->
            StaffMessage(MessageKey.ReasonEstimatedLow, args = listOf(arg("Estimate", "0"), arg("Target", "0")))
        "StaffReported" ->
            StaffMessage(MessageKey.ReasonStaffReported, args = listOf(arg("By", "Staff"), arg("Kind", "Empty")))
        "Recount" ->
            StaffMessage(MessageKey.ReasonRecount, args = listOf(arg("Counted", "0"), arg("Expected", "0")))
        "SuccessorSwitched" ->
            StaffMessage(MessageKey.ReasonSuccessorSwitched, args = listOf(arg("Previous")))
        "LowConfidence" ->
            StaffMessage(MessageKey.ReasonLowConfidence, args = listOf(arg("Estimate", "0")))
        "ConfirmedEmpty" ->
            StaffMessage(MessageKey.ReasonConfirmedEmpty, args = listOf(arg("Target", "0")))
        "NoSource" -> StaffMessage(MessageKey.ReasonNoSource)
        "SellDownFinished" ->
            StaffMessage(MessageKey.ReasonSellDownFinished, args = listOf(arg("Previous")))
        "SellingDown" ->
            StaffMessage(MessageKey.ReasonSellingDown, args = listOf(arg("Estimate", "0")))
        "PartialRemainder" ->
            StaffMessage(MessageKey.ReasonPartialRemainder, args = listOf(arg("Placed", "0"), arg("Remaining", "0")))
        else -> StaffMessage(MessageKey.ReasonGeneric)
    }
}
