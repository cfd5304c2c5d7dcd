package com.garnevel.core.liteonline

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.util.Locale

/**
 * One-line summary of the weekly hours: the shared ranges of the open days, plus the closed days if any,
 * or a "varies" / "not set" text.
 */
@Composable
fun hoursSummary(hours: List<DayHours>): String {
    // An empty list also counts as all closed, so no hours at all reads as "not set".
    if (hours.all { it.closed }) return stringResource(R.string.lon_hours_not_set)
    val days = HoursRules.normalize(hours).filter { !it.closed }
    // Range lists compare by content and order. Mon–Fri 09:00–17:00 with Sat 10:00–14:00 gives two
    // shapes, so the summary is "varies".
    val shapes = days.map { it.ranges }.distinct()
    if (shapes.size > 1) return stringResource(R.string.lon_hours_varies)
    val typical = OnlineFormat.compact(days.first().ranges)
    // Closed days are listed in the order normalize returns them.
    val closed = HoursRules.normalize(hours).filter { it.closed }.map { it.day }
    if (closed.isEmpty()) return typical
    return stringResource(R.string.lon_hours_summary_closed, typical, closed.map { dayShort(it) }.joinToString(", "))
}

@Composable
fun currentLocale(): Locale = LocalConfiguration.current.locales[0]

/** Time of an ISO timestamp, prefixed with the short weekday unless it is today; unparsable input is returned as is. */
@Composable
fun whenText(iso: String?): String? {
    // Null or unparsable input is returned unchanged, so null stays null.
    val ms = OnlineFormat.parseIso(iso) ?: return iso
    val time = OnlineFormat.hhmm(ms)
    // "Today" is judged against the device's current clock.
    return if (OnlineFormat.sameDay(ms, System.currentTimeMillis())) time
    else dayShort(OnlineFormat.weekday(ms)) + " " + time
}

@Composable
fun detailLabel(field: DetailField): String = stringResource(
    when (field) {
        DetailField.Description -> R.string.lon_details_description
        DetailField.Phone -> R.string.lon_details_phone
        DetailField.AddressLine -> R.string.lon_details_address
        DetailField.HoursNote -> R.string.lon_details_hours_note
    },
)

/** User-facing message for an online error, optionally naming the affected item. */
@Composable
fun errorText(e: OnlineError, itemName: String? = null): String {
    val base = when (e.kind) {
        OnlineErrorKind.SessionExpired -> stringResource(R.string.lon_err_session)
        // Returns early with the item name built into the message, skipping both the server detail
        // and the per-item wrapper.
        OnlineErrorKind.Restricted -> return itemName?.let { stringResource(R.string.lon_err_restricted, it) }
            ?: stringResource(R.string.lon_err_restricted_plain)
        OnlineErrorKind.Details -> {
            // Lists every invalid field label, and also skips the server detail and item wrapper.
            val which = e.fields
                .map { detailLabel(it) }
                .joinToString(", ")
            return stringResource(R.string.lon_err_details, which)
        }
        OnlineErrorKind.OwnerPin -> stringResource(R.string.lon_err_owner_pin)
        OnlineErrorKind.Hours -> stringResource(R.string.lon_err_hours)
        OnlineErrorKind.Photo -> stringResource(R.string.lon_err_photo)
        OnlineErrorKind.ShopName -> stringResource(R.string.lon_err_shop_name)
        OnlineErrorKind.NotFound -> stringResource(R.string.lon_err_not_found)
        OnlineErrorKind.Network -> stringResource(R.string.lon_err_network)
        OnlineErrorKind.NoPrice -> return itemName?.let { stringResource(R.string.lon_err_no_price, it) }
            ?: stringResource(R.string.lon_err_no_price_plain)
        OnlineErrorKind.Server -> stringResource(R.string.lon_err_server)
    }
    // Appends the server's detail message in parentheses when there is one.
    val withServer = e.detail?.takeIf { it.isNotBlank() }?.let { "$base (${e.detail})" } ?: base
    return itemName?.let { stringResource(R.string.lon_err_for_item, it, withServer) } ?: withServer
}
