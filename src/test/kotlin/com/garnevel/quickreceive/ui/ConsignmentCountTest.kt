package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentOpenSettlement
import com.garnevel.core.stockops.ConsignmentSettlementLineDto
import java.math.BigDecimal
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Counting a consignment collection: what the vendor is owed, how a count reconciles against POS
 * sales, and the limits a count can't cross.
 */
class ConsignmentCountTest {
    private fun line(product: Long, delivered: String, sold: String, price: String) = ConsignmentSettlementLineDto(
        productId = UUID(0, product), productCode = "P$product", productName = "Item $product",
        deliveredQuantity = BigDecimal(delivered), returnedQuantity = null, collectedQuantity = null,
        wasteQuantity = null, ownUseQuantity = null, closingCountQuantity = null,
        posSoldQuantity = BigDecimal(sold), expectedRemainingQuantity = BigDecimal(delivered) - BigDecimal(sold),
        unitPriceSnapshot = BigDecimal(price), payableAmount = BigDecimal.ZERO,
    )

    private val settlement = ConsignmentOpenSettlement(
        consignmentSettlementId = UUID(1, 1), no = "CS-1", supplierId = UUID(2, 2), supplierName = "Vendor",
        supplierCode = null, status = "Open", vendorSharePercent = BigDecimal("70"), openedAt = null,
        lines = listOf(line(1, "10", "6", "5.00"), line(2, "4", "4", "2.50")),
    )

    @Test
    fun payableFollowsPosSalesAndTheVendorShare() {
        val lines = settlement.toCountLines()
        assertTrue(lines.none { it.counted })
        // 6 × 5.00 × 70% + 4 × 2.50 × 70% = 21.00 + 7.00
        assertEquals(BigDecimal("28.00"), lines.countTotals().payableAmount)
        assertEquals(BigDecimal("40.00"), lines.countTotals().posNetSoldValue)
    }

    @Test
    fun aCountShowingMissingStockIsAVariance() {
        val counted = settlement.toCountLines().map {
            // Two of the first item are counted back where four were expected; the second item
            // sold out as POS says.
            if (it.productCode == "P1") it.set(CountField.CountedBack, BigDecimal("2")) else it.set(CountField.CountedBack, BigDecimal.ZERO)
        }
        val first = counted.first()
        assertEquals(BigDecimal("8"), first.physicalSold)
        assertEquals(BigDecimal("2"), first.varianceQuantity)
        assertFalse(first.reconciles!!)
        assertTrue(counted.last().reconciles!!)
        val totals = counted.countTotals()
        assertEquals(BigDecimal("2"), totals.varianceUnits)
        assertEquals(BigDecimal("10.00"), totals.varianceValue)
        assertTrue(totals.hasVariance)
    }

    @Test
    fun collectedNeverExceedsWhatWasCountedBack() {
        val line = settlement.toCountLines().first()
        assertNull(line.varianceQuantity)
        val counted = line.set(CountField.CountedBack, BigDecimal("3"))
        // Taking five back when three are on the shelf keeps three.
        assertEquals(BigDecimal("3"), counted.set(CountField.Collected, BigDecimal("5")).collected)
        val collected = counted.set(CountField.Collected, BigDecimal("3"))
        // Lowering the count below what was collected stops at the collected amount.
        assertEquals(BigDecimal("3"), collected.set(CountField.CountedBack, BigDecimal("1")).countedBack)
        assertEquals(CountLimitBreach.AboveCeiling, collected.limitsFor(CountField.Collected).breach(BigDecimal("4")))
    }
}
