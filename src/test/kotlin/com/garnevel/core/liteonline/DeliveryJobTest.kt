package com.garnevel.core.liteonline

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garnevel.core.liteonline.delivery.DeliveryChange
import com.garnevel.core.liteonline.delivery.DeliveryPricingClient
import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteonline.delivery.DeliveryRules
import com.garnevel.core.liteonline.delivery.FeePreset
import com.garnevel.core.liteonline.delivery.LiteDeliveryScreen
import com.garnevel.core.liteonline.delivery.ShopLocation
import com.garnevel.core.liteonline.delivery.ShopLocationClient
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Setting delivery up from the hub: how far the shop delivers, a fee of its own, a zone, and the
 * shop's pin and address (on the plain map stand-in, as MapLibre's native map has no library here).
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryJobTest {
    @get:Rule
    val compose = createComposeRule()

    /** `/api/lite/delivery-pricing` as far as this job goes: keeps what it is told, by the tariff rules. */
    private class Tariff : DeliveryPricingClient {
        val changes = mutableListOf<DeliveryChange>()
        var view: DeliveryPricingView = DeliveryRules.signUpDefaults("MY", "Selangor", latitude = 3.1, longitude = 101.6)
            .copy(deliveryEnabled = true, maxZones = 3)
        override fun load() = view
        override fun save(change: DeliveryChange): DeliveryPricingView {
            changes += change
            view = DeliveryRules.apply(view, change).let { v -> change.zones?.let { v.copy(zones = it) } ?: v }
            return view
        }
    }

    /** `/api/lite/shop-location`: an address with no pin yet. */
    private class Where : ShopLocationClient {
        var saved: ShopLocation? = null
        override fun load() = saved ?: ShopLocation(null, null, "", "Shah Alam", "Selangor", "40000", "MY")
        override fun save(location: ShopLocation): ShopLocation = location.also { saved = it }
    }

    private fun ComposeContentTestRule.count(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size
    private fun ComposeContentTestRule.countText(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun radiusFeeZoneAndPinAreSet() {
        val tariff = Tariff()
        val where = Where()
        compose.setContent {
            LiteDeliveryScreen(
                pricing = tariff,
                onClose = {},
                onOpenBackOffice = {},
                brand = LiteOnlineColors.fnb,
                deviceName = "Till 1",
                locationClient = where,
            )
        }
        compose.waitUntil(5_000) { compose.count("deliveryRadius") > 0 }

        // Up to 5 km.
        compose.onNodeWithTag("deliveryRadius").performClick()
        compose.onNodeWithTag("deliveryKm5").performClick()
        compose.onNodeWithTag("deliverySave").performClick()
        compose.waitUntil(5_000) { tariff.view.maxKm == 5 && compose.count("deliveryRadius") > 0 }
        compose.onNodeWithText("5 km").assertExists()

        // A fee of the shop's own: RM 6 for the first 2 km, then RM 1.50 a km.
        compose.onNodeWithTag("deliveryFee").performClick()
        compose.onNodeWithTag("deliveryPresetCustom").performScrollTo().performClick()
        fun type(tag: String, text: String) {
            compose.onNodeWithTag(tag).performScrollTo().performTextClearance()
            compose.onNodeWithTag(tag).performTextInput(text)
        }
        type("deliveryCustomFee", "6")
        type("deliveryCustomKm", "2")
        type("deliveryCustomPerKm", "1.50")
        compose.onNodeWithTag("deliverySave").performClick()
        compose.waitUntil(5_000) { tariff.view.fee.preset == FeePreset.Custom && compose.count("deliveryRadius") > 0 }
        assertEquals(0, BigDecimal("6").compareTo(tariff.view.fee.baseFee))
        assertEquals(2, tariff.view.fee.baseKm)
        assertEquals(0, BigDecimal("1.5").compareTo(tariff.view.fee.perKmFee))
        // The shop pays the rider at least the floor.
        assertEquals(0, BigDecimal("6").compareTo(tariff.view.shopPaysRider))

        // One free zone out to 1 km.
        compose.onNodeWithTag("deliveryZones").performScrollTo().performClick()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Free").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(5_000) { compose.count("zoneRow1") > 0 }
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { tariff.view.zones.size == 1 && compose.count("deliveryRadius") > 0 }
        val zone = tariff.view.zones.single()
        assertEquals(0, BigDecimal.ONE.compareTo(zone.radiusKm))
        assertEquals("Shop", zone.json().getString("WhoDelivers"))

        // The shop's pin and address: the stand-in map pins the place shown.
        compose.onNodeWithTag("deliveryLocation").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.count("locationMyLocation") > 0 }
        compose.onNodeWithTag("locationSave").performClick()
        compose.waitUntil(5_000) { compose.count("locationError") > 0 }
        compose.onNodeWithTag("locationMyLocation").performClick()
        compose.onNodeWithTag("locationAddress").performTextInput("12 Jalan Plumbum")
        compose.onNodeWithTag("locationSave").performClick()
        compose.waitUntil(5_000) { where.saved != null && compose.count("deliveryRadius") > 0 }
        val pinned = where.saved!!
        assertNotNull(pinned.latitude)
        assertEquals("12 Jalan Plumbum", pinned.addressLine)
        assertEquals("MY", pinned.country)
        assertEquals("12 Jalan Plumbum, Shah Alam", pinned.summary())
    }
}
