package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Receipt
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "uuuu" is the proleptic year, not the era-based "yyyy".
 */
private val RECEIPT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH)
private val RECEIPT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/**
 * When a [Receipt] happened, in one line: its date, then the time of its timestamp
 * (`d MMM uuuu HH:mm`).
 *
 * Zone: defaults to the device's own zone.
 *
 * English month names regardless of the device language.
 *
 * A receipt whose timestamp is the epoch second 0 has no real time, so only the date is shown.
 */
fun receiptStamp(receipt: Receipt, zone: ZoneId? = null): String {
    // The date comes from receipt.date, not the timestamp, so near midnight it can differ from the
    // zoned time shown beside it.
    val day = receipt.date.format(RECEIPT_DATE)
    if (receipt.timestamp.toEpochSecond() == 0L) return day
    val at = (zone ?: ZoneId.systemDefault())
    return "$day ${receipt.timestamp.atZoneSameInstant(at).format(RECEIPT_TIME)}"
}

/**
 * The date and time of the sale, both taken from the receipt's timestamp in [zone].
 * No-timestamp receipts fall back to the date alone (see [receiptStamp]).
 */
fun receiptSaleStamp(receipt: Receipt, zone: ZoneId? = null): String {
    if (receipt.timestamp.toEpochSecond() == 0L) return receipt.date.format(RECEIPT_DATE)
    val at = receipt.timestamp.atZoneSameInstant(zone ?: ZoneId.systemDefault())
    // Both parts come from the same zoned instant, so date and time always agree.
    return "${at.format(RECEIPT_DATE)} ${at.format(RECEIPT_TIME)}"
}
