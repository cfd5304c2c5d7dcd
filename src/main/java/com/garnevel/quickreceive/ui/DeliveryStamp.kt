package com.garnevel.quickreceive.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The date stamp rendered as "2 Jul", the time with minutes as "2:15 PM". */
val DeliveryDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
/**
 * Locale.ENGLISH keeps month names and AM/PM in English whatever the device locale.
 */
val DeliveryTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

/**
 * The delivery stamp split into its two pieces: the date ("2 Jul") and the time ("2:15 PM").
 */
data class DeliveryStampParts(val date: String, val time: String)

public fun deliveryStampParts(
    isoOffsetUtc: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): DeliveryStampParts? {
    // A null string, or one without an offset, fails the parse and yields null instead of
    // throwing.
    val odt = isoOffsetUtc?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: return null
    // The instant is kept and converted to zone, so 12:15Z shows as 2:15 PM at UTC+2. Near
    // midnight the shown date may differ from the UTC date.
    val local = odt.atZoneSameInstant(zone) ?: return null
    return DeliveryStampParts(
        date = local.format(DeliveryDateFormat),
        time = local.format(DeliveryTimeFormat),
    )
}

/**
 * Formats an ISO offset date-time as a compact local "date time" stamp ("2 Jul 2:15 PM"), or
 * null when the instant is absent/unparsable.
 */
public fun deliveryStamp(
    isoOffsetUtc: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String? = deliveryStampParts(isoOffsetUtc, zone)?.let { "${it.date} ${it.time}" }

/** Falls back to [date] alone when the instant is missing or unparsable. */
public fun deliveryStampOrDate(
    isoOffsetUtc: String?,
    date: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): String = deliveryStamp(isoOffsetUtc, zone) ?: date.format(DeliveryDateFormat)

/** U+00B7 middle dot with a space on each side. */
const val MIDDOT: String = " \u00B7 "
