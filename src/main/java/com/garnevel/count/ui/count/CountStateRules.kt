package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.sync.RetiredReason
import com.garnevel.core.sync.ScanResolution
import com.garnevel.count.domain.CountSession
import com.garnevel.count.domain.CountTape

import java.time.LocalDate
import java.util.UUID

/**
 * The rows this session's counter took: matched on [CountSession.employeeId] when the session
 * has one, otherwise on [CountSession.employeeName] among rows taken without an employee id.
 */
internal fun ownCountRows(
    rows: List<StockTake>,
    session: CountSession,
): List<StockTake> {
    return rows
        .filter {
            // When the session has an employee id, only the id is compared, so a row with a
            // matching name but another id is not counted as the session's.
            if (session.employeeId != null) {
                it.takenByEmployeeId == session.employeeId
            } else {
                // Without an id, the name must match exactly, including case, and rows carrying
                // any employee id are excluded.
                it.takenByEmployeeId == null && it.takenBy == session.employeeName
            }
        }
}

/**
 * The open count: this store's rows on the session's closing date and location, whoever
 * counted them.
 */
internal fun sessionRows(
    rows: List<StockTake>,
    session: CountSession,
    storeId: UUID?,
): List<StockTake> {
    return rows.filter {
        // A null storeId matches only rows whose store is also null.
        it.closingDate == session.closingDate &&
            it.location == session.location &&
            it.storeId == storeId
    }
}

/**
 * The merged store count: the shared rows, each replaced by a newer local row with the same id.
 * A local row is left out when a submitted shared row already covers its product, store,
 * location and closing date. Newest scan first, then by product and row id.
 */
internal fun mergeCountRows(
    local: List<StockTake>,
    shared: List<StockTake>,
): List<StockTake> {
    // Shared rows are the base; a local row replaces one only when its timestamp is strictly
    // later, so equal timestamps keep the shared row.
    val byId = shared.associateBy { it.stockTakeId }.toMutableMap()
    // Product, store, location and closing date of each submitted shared row; no local row may add
    // or replace a count there.
    val handed = shared
        .filter { it.status == StockTakeStatus.Submitted }
        .map { it.grain() }
        .toSet()
    for (row in local) {
        // Skipped even when it is newer or has its own id, so a local edit never reopens a
        // submitted count.
        if (row.grain() in handed) continue
        val held = byId[row.stockTakeId]
        if (held == null || row.timestamp > held.timestamp) byId[row.stockTakeId] = row
    }

    // Ties on time are broken by product, then row id, so equal timestamps still give a stable
    // order.
    val ordered = compareByDescending<StockTake> { it.timestamp.toInstant() }
        .thenBy { it.productId }
    return byId.values.sortedWith(
        ordered.thenBy { it.stockTakeId },
    )
}

/**
 * A list compares element by element, so two rows share a key when all four values are equal,
 * nulls included.
 */
private fun StockTake.grain() = listOf(productId, storeId, location, closingDate)

/** The submitted closing date when it is on or after [closingDate], otherwise null. */
internal fun laterSubmittedClose(submittedClose: LocalDate?, closingDate: LocalDate): LocalDate? =
    if (submittedClose != null && !submittedClose.isBefore(closingDate)) submittedClose else null

/** Keeps [current] unless [submittedClose] is a closing date on or after [closingDate]. */
internal fun latchLaterSubmittedClose(
    current: LocalDate?,
    submittedClose: LocalDate?,
    closingDate: LocalDate,
): LocalDate? = laterSubmittedClose(submittedClose, closingDate) ?: current

/**
 * The server's answer to a scan the cache could not place: a retired product is shown as such,
 * an unknown code starts a new item, and a found product leaves the state as it is.
 */
fun CountUiState.afterScanMiss(
    code: String,
    resolution: ScanResolution,
): CountUiState = when (resolution) {
    // Gone: the scan is cleared and the reason shown.
    is ScanResolution.Retired -> copy(
        barcode = "",
        pending = null,
        unknownCode = null,
        searchTerm = "",
        newProductName = "",
        searching = false,
        retiredScan = RetiredScan(
            code = code,
            name = resolution.name,
            reason = resolution.reason,
        ),
    )

    is ScanResolution.Found -> this

    // The unknown code becomes the new item's code and prefills the manual name, for example "New
    // item - 123".
    ScanResolution.Unknown -> copy(
        barcode = "",
        pending = null,
        unknownCode = code,
        searchTerm = "",
        newProductName = "New item - $code",
        searching = false,
        retiredScan = null,
    )
}

/**
 * Whether the server's retired answer is about the cached product: by product id when the
 * answer carries one, otherwise by the trimmed code, ignoring case.
 */
internal fun retiredAnswerIsAbout(cached: Product, code: String, resolution: ScanResolution.Retired): Boolean {
    val named = resolution.productId
    // An id in the answer decides alone; the code is compared only when the answer names no
    // product.
    return if (named != null) named == cached.productId
    else cached.code.trim().equals(code.trim(), ignoreCase = true)
}

/**
 * A product the cached lookup found came back retired. The retired scan is shown, and a
 * left-out scan of the same product is dropped.
 */
internal fun CountUiState.afterMirrorHitRetired(
    product: Product,
    code: String,
    reason: RetiredReason,
): CountUiState {
    // Read once so the checks below all use the same pending scan.
    val pending = pending
    // Only the pending scan of this product, while nothing is in flight, is cleared.
    val besidePending = pending?.productId == product.productId && !busy
    // A blank product name is shown as no name.
    val scan = RetiredScan(code, product.name.ifBlank { null }, reason)
    // A left-out scan of a different product is kept.
    val cleared = leftOutScan?.takeUnless { it.lookup.product.productId == product.productId }
    return if (besidePending) copy(
        barcode = "",
        pending = null,
        tape = CountTape(),
        packs = emptyList(),
        savedCount = null,
        retiredScan = scan,
        leftOutScan = cleared,
        unknownCode = null,
    )
    else copy(retiredScan = scan, leftOutScan = cleared)
}

/** A fresh count screen. */
internal fun finishedCountState(): CountUiState = CountUiState()
