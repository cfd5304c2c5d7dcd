package com.garnevel.feature.till

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.TillStockCountLine
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockMovementType
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.TillStockTransferStatus
import java.math.BigDecimal
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Pure stock custody math for an open sales-till drawer.
 *
 * A product without a known opening stays absent from the opening map, and its expected closing
 * only reflects the known movement and sales deltas.
 */
object TillStockCustody {

    /**
     * Expected opening quantities from closing counts, keyed by product. Later counts for the same
     * product are ignored after the first. A product with no closing count is absent.
     */
    fun expectedOpening(closingCounts: List<TillStockMovement>): Map<UUID, BigDecimal> {
        // Insertion order keeps the order in which products are first seen, and putIfAbsent lets
        // the first count win. The caller's list order therefore decides which count is used.
        val opening = LinkedHashMap<UUID, BigDecimal>()
        for (movement in closingCounts) {
            // Rows of any other type are skipped, even though the list is named closingCounts.
            if (movement.type == TillStockMovementType.ClosingCount && movement.productId != EMPTY_UUID) {
                opening.putIfAbsent(movement.productId, movement.quantity)
            }
        }
        return opening
    }

    /**
     * Expected closing quantities from posted custody movements and the product-linked sale lines.
     *
     * - Opening count, top-up and inbound transfer are positive.
     * - Drop, outbound transfer and the items of pending outbound transfers are negative.
     * - Product-linked sale lines whose status removes till stock (completed, charged, split)
     *   reduce the expected remainder.
     * - Other movement types, such as closing count, are ignored.
     */
    fun expectedClosing(
        movements: List<TillStockMovement>,
        lineItems: List<LineItem>,
        pendingOutbound: List<TillStockTransfer>,
    ): Map<UUID, BigDecimal> {
        val expected = LinkedHashMap<UUID, BigDecimal>()
        // Only products with at least one movement get an entry. Sales or pending transfers for a
        // product with no movement are ignored.
        val movementsByProduct = movements
            .filter { it.productId != EMPTY_UUID }
            .groupBy { it.productId }

        // Transfers that are not Pending are dropped, even though the parameter is named
        // pendingOutbound.
        val pendingOutboundItems = pendingOutbound
            .filter { it.status == TillStockTransferStatus.Pending }
            .flatMap { it.items }

        movementsByProduct.forEach { (productId, rows) ->
            val salesUsage = lineItems
                .filter { it.productId == productId && it.status.removesTillStock }
                .fold(BigDecimal.ZERO) { acc, item -> acc + item.quantity }
            val pendingCustody = pendingOutboundItems
                .filter { it.productId == productId }
                .fold(BigDecimal.ZERO) { acc, item -> acc + item.quantity }

            // Quantities are summed as recorded, without normalizing their sign. For example,
            // opening 10, top-up 5, drop 2, transfer in 3, transfer out 1, sold 4 and pending 2
            // give 9.
            expected.put(
                productId,
                rows.expectedClosingSum(TillStockMovementType.OpeningCount)
                    .plus(rows.expectedClosingSum(TillStockMovementType.TopUp))
                    .minus(rows.expectedClosingSum(TillStockMovementType.Drop))
                    .plus(rows.expectedClosingSum(TillStockMovementType.TransferIn))
                    .minus(rows.expectedClosingSum(TillStockMovementType.TransferOut))
                    .minus(salesUsage)
                    .minus(pendingCustody),
            )
        }
        return expected
    }

    /** Count lines that have a variance but no reason for it. */
    fun unexplainedVariances(lines: List<TillStockCountLine>): List<TillStockCountLine> =
        lines.filter { it.hasVariance && it.varianceReason.isNullOrBlank() }

    /** Sets each line's expected quantity from [expected]; products missing from it get null. */
    fun withExpected(
        lines: List<TillStockCountLine>,
        expected: Map<UUID, BigDecimal>,
    ): List<TillStockCountLine> = lines.map { line ->
        line.copy(expectedQuantity = expected[line.productId])
    }

    /**
     * Gives zero when no row has this type.
     */
    private fun List<TillStockMovement>.expectedClosingSum(type: TillStockMovementType): BigDecimal =
        filter { it.type == type }.fold(BigDecimal.ZERO) { acc, item -> acc + item.quantity }

}
