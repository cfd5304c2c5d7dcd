/*
 * Checks the delivery fee rules through DeliveryRules alone, with no screen: each country's
 * presets, the fee at a distance and its three-point preview, rounding to a country's step, and
 * how apply treats a fee under the rider floor or a named preset. Amounts are compared with
 * compareTo, so a fee of 5.00 matches an expected 5 whatever its scale.
 */
package com.garnevel.core.liteonline

import com.garnevel.core.liteonline.delivery.DeliveryChange
import com.garnevel.core.liteonline.delivery.DeliveryRules
import com.garnevel.core.liteonline.delivery.FeeNumbers
import com.garnevel.core.liteonline.delivery.FeePreset
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Delivery fee rules: base km, per-km price, the country's rounding and the rider floor. */
class DeliveryRulesTest {

    /**
     * Builds amounts from strings so that values such as 0.33 are exact, not the nearest binary
     * double.
     */
    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun feeCoversTheBaseKmThenAddsEachKm() {
        // The first Malaysian preset must be the standard one; its fees are then 5 at 2 km and 7
        // at 5 km.
        val standard = DeliveryRules.presets("MY").first()
        assertEquals(FeePreset.Standard, standard.preset)
        assertEquals(0, bd("5").compareTo(DeliveryRules.feeAt(standard, 2, "MY")))
        assertEquals(0, bd("7").compareTo(DeliveryRules.feeAt(standard, 5, "MY")))
        // The preview shows 2, 5 and 8 km.
        val preview = DeliveryRules.preview(standard, "MY")
        assertEquals(listOf(2, 5, 8), preview.map { it.km })
        // Both sides drop trailing zeros, since list equality uses BigDecimal.equals, which tells
        // 10 from 10.00.
        assertEquals(listOf(bd("5"), bd("7"), bd("10")).map { it.stripTrailingZeros() }, preview.map { it.fee.stripTrailingZeros() })
    }

    @Test
    fun feesRoundToTheCountryStep() {
        // 5 sen in Malaysia, whole baht in Thailand.
        val odd = FeeNumbers(FeePreset.Custom, bd("4.02"), 1, bd("0.33"))
        assertEquals(0, bd("5").compareTo(DeliveryRules.feeAt(odd, 4, "MY")))
        assertEquals(0, bd("5").compareTo(DeliveryRules.feeAt(odd, 4, "TH")))
        // 5.42 lies between the 0.05 steps 5.40 and 5.45 and nearer the first, so it rounds to
        // 5.40, equal to 5.4 by compareTo.
        assertEquals(0, bd("5.4").compareTo(DeliveryRules.round(bd("5.42"), bd("0.05"))))
    }

    @Test
    fun aChosenFeeIsKeptAtOrAboveTheRiderFloor() {
        val view = DeliveryRules.signUpDefaults("MY", null)
        val cheap = FeeNumbers(FeePreset.Custom, bd("2"), 3, bd("1"))
        assertTrue(DeliveryRules.belowFloor(cheap, view))
        // apply is handed only the fee; the floor comes from the sign-up defaults in view.
        val applied = DeliveryRules.apply(view, DeliveryChange(fee = cheap))
        // What the shop pays the rider never drops under the floor.
        assertEquals(0, view.riderFloor.compareTo(applied.shopPaysRider))
        // A shop delivering itself has no floor.
        val self = DeliveryRules.signUpDefaults("MY", null, selfDelivery = true)
        assertFalse(DeliveryRules.belowFloor(cheap, self))
        // With self delivery the same cheap fee leaves the shop paying the rider nothing.
        assertEquals(0, BigDecimal.ZERO.compareTo(DeliveryRules.apply(self, DeliveryChange(fee = cheap)).shopPaysRider))
    }

    @Test
    fun aNamedPresetTakesTheCountrysNumbers() {
        val view = DeliveryRules.signUpDefaults("TH", null)
        val asked = FeeNumbers(FeePreset.Cheaper, bd("1"), 1, bd("1"))
        val applied = DeliveryRules.apply(view, DeliveryChange(fee = asked))
        // The numbers asked for are dropped, and the whole second Thai preset comes back in their
        // place.
        assertEquals(DeliveryRules.presets("TH")[1], applied.fee)
    }
}
