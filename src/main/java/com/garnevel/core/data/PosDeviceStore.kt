/*
 * Maps PosDevice values to and from a local mirror table through generated queries. UUIDs and the
 * start float are stored as strings, booleans as 1/0 longs, and ints are widened to longs. byId
 * reverses each conversion, filling defaults where nullable columns are empty.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.PosDeviceMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PosDevice
import java.math.BigDecimal
import java.util.UUID

/** POS device mirror read/write. */
class PosDeviceStore(db: GarneVelDatabase) {
    private val q: PosDeviceMirrorQueries = db.posDeviceMirrorQueries

    /**
     * Writes every field of d in one query call. defaultStartFloat is stored with toPlainString,
     * so for example 1E+2 is kept as "100" rather than in exponent form, which is still parsable
     * by BigDecimal in byId.
     */
    fun upsert(d: PosDevice) = q.upsert(
        id = d.posDeviceId.toString(),
        storeId = d.storeId.toString(),
        name = d.name,
        no = d.no,
        idleLockMinutes = d.idleLockMinutes.toLong(),
        changeOverlaySeconds = d.changeOverlaySeconds?.toLong(),
        enableQuickAddProduct = if (d.enableQuickAddProduct) 1L else 0L,
        allowCheckoutWithoutReceipt = if (d.allowCheckoutWithoutReceipt) 1L else 0L,
        allowPastDayReceiptLookup = if (d.allowPastDayReceiptLookup) 1L else 0L,
        delayedCheckoutBuzzerEnabled = if (d.delayedCheckoutBuzzerEnabled) 1L else 0L,
        delayedCheckoutBuzzerCutoffSeconds = d.delayedCheckoutBuzzerCutoffSeconds.toLong(),
        delayedCheckoutBuzzerLeadSeconds = d.delayedCheckoutBuzzerLeadSeconds.toLong(),
        defaultStartFloat = d.defaultStartFloat?.toPlainString(),
        retentionDays = d.retentionDays?.toLong(),
    )

    /** Null when no mirror row exists for [id]; an unparsable start float is read as null. */
    fun byId(id: UUID): PosDevice? = q.selectById(id.toString()).executeAsOneOrNull()?.let {
        // A null storeId column becomes EMPTY_UUID, and a null name or no becomes an empty string.
        // A boolean column reads as true only when it holds exactly 1, so any other stored number
        // comes back false.
        PosDevice(
            posDeviceId = UUID.fromString(it.posDeviceId),
            storeId = it.storeId?.let(UUID::fromString) ?: EMPTY_UUID,
            name = it.name.orEmpty(),
            no = it.no.orEmpty(),
            idleLockMinutes = it.idleLockMinutes.toInt(),
            changeOverlaySeconds = it.changeOverlaySeconds?.toInt(),
            enableQuickAddProduct = it.enableQuickAddProduct == 1L,
            allowCheckoutWithoutReceipt = it.allowCheckoutWithoutReceipt == 1L,
            allowPastDayReceiptLookup = it.allowPastDayReceiptLookup == 1L,
            defaultStartFloat = it.defaultStartFloat?.let { f ->
                runCatching { BigDecimal(f) }.getOrNull()
            },
            retentionDays = it.retentionDays?.toInt(),
            delayedCheckoutBuzzerEnabled = it.delayedCheckoutBuzzerEnabled == 1L,
            delayedCheckoutBuzzerCutoffSeconds = it.delayedCheckoutBuzzerCutoffSeconds.toInt(),
            delayedCheckoutBuzzerLeadSeconds = it.delayedCheckoutBuzzerLeadSeconds.toInt(),
        )
    }

    /**
     * Counts all mirror rows; executeAsOne expects the count query to yield exactly one row.
     */
    fun count(): Long = q.countAll().executeAsOne()
}
