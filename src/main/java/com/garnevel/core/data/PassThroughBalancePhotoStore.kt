/*
 * Keeps balance-check photos as rows of plain strings and 0/1 flags, and maps those rows back to
 * PassThroughBalancePhoto. Ids, dates and timestamps are written with toString and read back with
 * the matching parse calls. Because of that, the per-day queries compare against the same ISO date
 * text that save wrote. Every method catches its own failures: writes silently do nothing, lists
 * come back empty and counts come back zero.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.PassThroughBalancePhotoMirror
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.PassThroughBalancePhoto
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Persists pass-through balance-check photos locally. [save] writes only the local row; a later
 * upload is recorded with [markUploaded]. Failures are swallowed and reads fall back to empty or zero.
 */
class PassThroughBalancePhotoStore(db: GarneVelDatabase) {
    private val queries = db.passThroughBalancePhotoMirrorQueries

    fun save(photo: PassThroughBalancePhoto) {
        runCatching {
            // toPlainString keeps the balance free of exponent notation, so a value held as 1E+3
            // is stored as 1000 and parses back to an equal number.
            queries.insert(
                photo.photoId.toString(),
                photo.supplierId.toString(),
                photo.supplierName,
                photo.date.toString(),
                photo.takenAt.toString(),
                photo.localPath,
                photo.storeId,
                photo.declaredBalance?.toPlainString(),
                photo.note,
                photo.capturedByEmployeeId?.toString(),
                photo.capturedByName,
                photo.salesTillId?.toString(),
                photo.tillNo,
                if (photo.isUploaded) 1L else 0L,
                if (photo.isTillClosing) 1L else 0L,
            )
        }
    }

    fun pending(): List<PassThroughBalancePhoto> = runCatching {
        queries.selectPending().executeAsList().map { it.toModel() }
    }.getOrDefault(emptyList())

    fun forSupplierOnDate(supplierId: UUID, date: LocalDate): List<PassThroughBalancePhoto> = runCatching {
        queries.selectForSupplierOnDay(supplierId.toString(), date.toString())
            .executeAsList().map { it.toModel() }
    }.getOrDefault(emptyList())

    fun countForSupplierOnDate(supplierId: UUID, date: LocalDate): Int = runCatching {
        queries.countForSupplierOnDay(supplierId.toString(), date.toString()).executeAsOne().toInt()
    }.getOrDefault(0)

    /** Marks a photo as uploaded under [storeId]. */
    fun markUploaded(photoId: UUID, storeId: String) {
        // The generated query takes the store id first and the photo id second.
        runCatching { queries.markUploaded(storeId, photoId.toString()) }
    }

    fun pendingCount(): Int = runCatching { queries.countPending().executeAsOne().toInt() }.getOrDefault(0)

    /**
     * A null or blank declaredBalance both become null. A malformed id, date or timestamp throws
     * here, and because the mapping runs inside the caller's runCatching, one bad row empties the
     * whole list.
     */
    private fun PassThroughBalancePhotoMirror.toModel() =
        PassThroughBalancePhoto(
            photoId = UUID.fromString(photoId),
            supplierId = UUID.fromString(supplierId),
            supplierName = supplierName,
            date = LocalDate.parse(photoDay),
            takenAt = OffsetDateTime.parse(takenAtTs),
            localPath = localPath,
            storeId = storeId,
            declaredBalance = declaredBalance?.takeIf { it.isNotBlank() }?.let { BigDecimal(it) },
            note = note,
            capturedByEmployeeId = capturedById?.let { UUID.fromString(it) },
            capturedByName = capturedByName,
            salesTillId = salesTillId?.let { UUID.fromString(it) },
            tillNo = tillNo,
            isTillClosing = isTillClosing != 0L,
        )
}
