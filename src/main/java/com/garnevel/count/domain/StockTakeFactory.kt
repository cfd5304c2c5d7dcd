package com.garnevel.count.domain

import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Uuid7
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/** The local draft row a counted quantity becomes — stamped with this session's
 *  closing date, who counted it, and when — marked as pending push. The row shape
 *  lives in [StockTake]; its creation lives here. */
object StockTakeFactory {

    /**
     * Each call mints a new id, so creating twice for the same count gives two separate rows.
     */
    fun create(
        product: Product,
        storeId: UUID?,
        count: BigDecimal,
        session: CountSession,
        now: OffsetDateTime,
    ): StockTake {
        // Read once so physicalCount, countedUnit and countedAt follow the same mode:
        // exactly one of the two quantities is set, and the mobile count time is kept only when
        // adjusted.
        val adjusted = session.isAdjusted
        return StockTake(
            stockTakeId = Uuid7.next(),
            productId = product.productId,
            storeId = storeId,
            productCode = product.code,
            name = product.name,
            location = session.location,
            unit = count,
            // An adjusted session records the quantity as the physical count (the stock at close is
            // rolled back from it and its count time), otherwise as the counted unit.
            physicalCount = if (adjusted) count else null,
            countedUnit = if (adjusted) null else count,
            costPrice = product.buying,
            status = StockTakeStatus.Draft,
            closingDate = session.closingDate,
            timestamp = now,
            takenBy = session.employeeName,
            note = session.note,
            countedAt = if (adjusted) session.countedAt else null,
            takenByEmployeeId = session.employeeId,
            isCountContribution = true,
            syncStatus = SyncStatus.PendingPush,
        )
    }
}
