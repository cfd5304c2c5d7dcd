package com.garnevel.count.domain

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Uuid7
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Writes what the count screen records: a counted quantity becomes a local [StockTake] row (see
 * [StockTakeFactory]) and a product added on the spot a local [Product]; each is queued for the
 * drain and the drain is kicked.
 *
 * Rows of a rolled-forward session belong to a held count: they stay local and unqueued until the
 * held count is posted ([HeldCountPoster]).
 */
class StockTakeRecorder(
    private val products: ProductStore,
    private val stockTakes: StockTakeStore,
    private val outbox: MessageOutbox,
    /** The provisioned store, read on each record. */
    private val storeId: () -> UUID?,
    /** Starts a drain without waiting for it. */
    private val triggerDrain: () -> Unit,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    /**
     * Records a new count of [product]. A [replacesFrom] date marks the row as replacing the
     * counts taken from that date on (an overlap the counter chose to override).
     */
    fun recordCount(
        product: Product,
        storeId: UUID? = this.storeId(),
        count: BigDecimal,
        session: CountSession,
        replacesFrom: LocalDate? = null,
    ): StockTake {
        val row = StockTakeFactory.create(product, storeId, count, session, clock()).copy(
            replacesExistingCounts = replacesFrom != null,
            replacesCountsFrom = replacesFrom,
        )
        save(row, session)
        return row
    }

    /** Replaces the quantity of a row this session already counted. */
    fun updateCount(take: StockTake, count: BigDecimal, session: CountSession): StockTake {
        // The same split as a new row: an adjusted session records the physical count and its count
        // time, otherwise the counted unit.
        val adjusted = session.isAdjusted
        val row = take.copy(
            unit = count,
            physicalCount = if (adjusted) count else null,
            countedUnit = if (adjusted) null else count,
            countedAt = if (adjusted) session.countedAt else null,
            timestamp = clock(),
            syncStatus = SyncStatus.PendingPush,
        )
        save(row, session)
        return row
    }

    /**
     * Adds a product the catalogue does not know yet under [code]. Throws
     * [DuplicateProductCodeException] when a local product already answers to that code.
     */
    fun createProduct(name: String, code: String): Product {
        products.findByScan(code)?.let { throw DuplicateProductCodeException(code, it) }
        val product = Product(productId = Uuid7.next(), name = name, code = code)
        products.upsert(product)
        outbox.enqueueForDrain("Product", product.productId.toString(), "Product.Crud.Added", clock())
        triggerDrain()
        return product
    }

    private fun save(row: StockTake, session: CountSession) {
        stockTakes.upsert(row)
        if (session.isRolledForward) return
        outbox.enqueueForDrain("StockTake", row.stockTakeId.toString(), "StockTake.Crud.Added", clock())
        triggerDrain()
    }
}
