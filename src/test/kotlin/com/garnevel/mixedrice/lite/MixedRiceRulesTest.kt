package com.garnevel.mixedrice.lite

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.mixedrice.lite.ui.pos.CartLine
import com.garnevel.mixedrice.lite.ui.pos.NASI_DEFAULT_PORTIONS
import com.garnevel.mixedrice.lite.ui.pos.portionPresetsFor
import java.math.BigDecimal
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the plate sale rests on: portioned line totals and the portions a dish offers. */
class MixedRiceRulesTest {

    @Test
    fun aPortionScalesThePlateButNotItsAddOnsAndTheDiscountComesOff() {
        val line = CartLine(
            lineId = UUID.randomUUID(),
            productId = UUID.randomUUID(),
            name = "Fried Chicken (Small)",
            quantity = BigDecimal(2),
            unitPrice = BigDecimal("4.00"),
            discount = BigDecimal("0.50"),
            addOnItems = listOf(AddOnItem(quantity = BigDecimal.ONE, unitPrice = BigDecimal("1.20"))),
            portionMultiplier = BigDecimal("0.8"),
            portionLabel = "Small",
        )
        // 4.00 × 2 × 0.8 + 1.20 − 0.50
        assertEquals(0, BigDecimal("7.10").compareTo(line.lineTotal))
    }

    @Test
    fun aDishWithoutUsablePortionsOffersTheStallDefaults() {
        val plain = Product(UUID.randomUUID(), name = "White Rice")
        assertEquals(NASI_DEFAULT_PORTIONS, portionPresetsFor(plain))
        val own = listOf(PortionPreset("Half tray", BigDecimal("0.5")), PortionPreset("", BigDecimal.ONE))
        assertEquals(listOf(own[0]), portionPresetsFor(plain.copy(portionPresets = own)))
    }
}
