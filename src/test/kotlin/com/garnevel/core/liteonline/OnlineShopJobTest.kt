/*
 * Drives OnlineShopScreen under Robolectric against an in-memory OnlineShopClient that keeps each
 * change, then checks the calls the screen made: a 30-minute pause, a week of hours saved with one
 * closed day, one dish taken off the app and another sold out. Two more tests skip the screen, one
 * calling OnlineShopViewModel directly on Unconfined dispatchers and one calling HoursRules. Each
 * UI step waits on a test tag or on the fake's fields before the next tap, as the screen's changes
 * pass through the client.
 */
package com.garnevel.core.liteonline

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Running the online shop from the till: pausing it for half an hour and closing it one day a
 * week; taking a dish off the app and marking another sold out for today.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineShopJobTest {
    @get:Rule
    val compose = createComposeRule()

    /** `/api/lite/online-shop` as far as these jobs go, keeping what it is told. */
    private class Shop : OnlineShopClient {
        // One entry per pause call, in minutes; pauseRestOfToday adds 1440 here too.
        val paused = mutableListOf<Int>()
        // Null until the screen saves hours, so a test can wait on it turning non-null.
        var savedHours: List<DayHours>? = null
        var savedDetails: ShopDetails? = null
        // The shop starts open, listed and taking orders, pickup only, with both dishes online and
        // none sold out.
        var shop = OnlineShop(
            storeId = "s1", kind = ShopKind.Fnb, listed = true, takingOrders = true, status = ShopStatus.Open,
            closesAt = null, nextOpening = null, pausedUntil = null,
            hours = HoursRules.everyDay(), closedDays = emptyList(),
            online = 2, total = 2, soldOutToday = 0, pickup = true, delivery = false, maxKm = 3,
            prepMinutes = 15, hasQr = true, shareUrl = "https://shop.example/kedai", currency = "MYR",
            shopName = "Kedai Nasi",
        )
        var items = listOf(
            MenuItem("p1", "Nasi Lemak", BigDecimal("8.50"), "Rice", online = true, soldOutToday = false, restricted = false, imageUrl = null),
            MenuItem("p2", "Teh Tarik", BigDecimal("3.00"), "Drinks", online = true, soldOutToday = false, restricted = false, imageUrl = null),
        )

        override fun shop() = shop
        // Each save copies the shop and keeps the copy, so later shop() calls return what was
        // saved.
        override fun saveName(name: String) = shop.copy(shopName = name).also { shop = it }
        override fun saveDetails(details: ShopDetails): OnlineShop {
            savedDetails = details
            // Marks the details as saved whatever they hold.
            shop = shop.copy(details = details, detailsSaved = true)
            return shop
        }
        override fun saveShopfront(photo: ByteArray) = Unit
        override fun removeShopfront() = Unit
        override fun saveHours(hours: List<DayHours>): OnlineShop {
            savedHours = hours
            shop = shop.copy(hours = hours)
            return shop
        }
        override fun saveClosedDays(days: List<ClosedDay>) = shop.copy(closedDays = days).also { shop = it }
        // Always reports the shop paused until one fixed time, whatever the minutes.
        override fun pause(minutes: Int): OnlineShop {
            paused += minutes
            shop = shop.copy(status = ShopStatus.Paused, pausedUntil = "2030-01-01T10:30:00Z")
            return shop
        }
        // 24 * 60 = 1440 minutes, routed through pause so it is recorded in paused as well.
        override fun pauseRestOfToday() = pause(24 * 60)
        override fun resume() = shop.copy(status = ShopStatus.Open, pausedUntil = null).also { shop = it }
        // Query, filter and page are ignored: every call returns both items, with the online and
        // sold-out counts worked out from them.
        override fun menu(query: String, filter: MenuFilter, page: Int) =
            MenuPage(items, items.size, items.count { it.online }, items.count { it.soldOutToday })
        override fun setOnline(productId: String, online: Boolean) = change(productId) { it.copy(online = online) }
        override fun setSoldOut(productId: String, soldOut: Boolean) = change(productId) { it.copy(soldOutToday = soldOut) }
        // Replaces the item with the given id and returns the new copy; an unknown id makes first
        // throw NoSuchElementException.
        private fun change(id: String, how: (MenuItem) -> MenuItem): MenuItem {
            items = items.map { if (it.productId == id) how(it) else it }
            return items.first { it.productId == id }
        }
        // error throws IllegalStateException, so any screen path reaching these calls fails the
        // test.
        override fun readItems(fileName: String, bytes: ByteArray, contentType: String?) = error("not in these jobs")
        override fun moveCode(ownerPin: String) = error("not in these jobs")
        override fun screeningReply(text: String, photo: String?) = Unit
        override fun picture(url: String) = error("no pictures here")
        override fun removePicture(kind: ShopPictureKind) = error("not in these jobs")
        override fun uploadPicture(kind: ShopPictureKind, webp: ByteArray) = error("not in these jobs")
    }

    /**
     * Counts matching nodes without asserting, so it gives 0 instead of throwing while a node has
     * not appeared.
     */
    private fun ComposeContentTestRule.count(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size

    private fun open(shop: Shop) {
        compose.setContent {
            OnlineShopScreen(
                client = shop,
                onBack = {},
                onAppOrders = null,
                onBuyMoreSms = null,
                onShare = {},
                onAddDish = {},
                deviceName = "Till 1",
            )
        }
        // Every test starts only once the hours row is on screen, waiting up to five seconds for
        // it.
        compose.waitUntil(5_000) { compose.count("onlineRowHours") > 0 }
    }

    @Test
    fun pauseAndCloseOneDayAWeek() {
        val shop = Shop()
        open(shop)
        // Scrolled to first, since the row may lie below the visible part of the list.
        compose.onNodeWithTag("onlineRowHours").performScrollTo().performClick()

        // Half an hour off: the pause card then offers to resume.
        compose.onNodeWithTag("pause30").performClick()
        compose.waitUntil(5_000) { compose.count("pauseResume") > 0 }
        // Exactly one pause, of 30 minutes, reached the client.
        assertEquals(listOf(30), shop.paused)

        // The usual hours, closed on the suggested day (Friday).
        compose.onNodeWithTag("usualHours").performScrollTo().performClick()
        compose.onNodeWithTag("hoursClosedDay").performClick()
        compose.onNodeWithTag("saveHours").performClick()
        // Waits both for the save to reach the client and for the usual-hours row to show again.
        compose.waitUntil(5_000) { shop.savedHours != null && compose.count("usualHours") > 0 }
        val closed = shop.savedHours!!.filter { it.closed }.map { it.day }
        // Only day 5 is closed.
        assertEquals(listOf(5), closed)
        // All seven days are sent, not only the one that changed.
        assertEquals(7, shop.savedHours!!.size)
    }

    @Test
    fun takeADishOffTheAppAndSellAnotherOut() {
        val shop = Shop()
        open(shop)
        compose.onNodeWithTag("onlineRowMenu").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.count("menuSwitch_p1") > 0 }

        // The switch takes the dish off the app; it is still sold at the counter.
        compose.onNodeWithTag("menuSwitch_p1").performClick()
        // Waits on the fake's item rather than the screen, since the switch changes the data
        // through setOnline.
        compose.waitUntil(5_000) { !shop.items.first { it.productId == "p1" }.online }

        // The row opens the sheet: sold out for today, and the list shows it.
        compose.onNodeWithTag("menuRow_p2").performClick()
        compose.waitUntil(5_000) { compose.count("soldOutToday") > 0 }
        compose.onNodeWithTag("soldOutToday").performClick()
        // Waits for the sheet to close before reading the items.
        compose.waitUntil(5_000) { compose.count("soldOutSheet") == 0 }
        val tea = shop.items.first { it.productId == "p2" }
        assertTrue(tea.soldOutToday)
        // Sold out for today leaves the dish online.
        assertTrue(tea.online)
        // The first dish, only taken off the app, is not marked sold out.
        assertFalse(shop.items.first { it.productId == "p1" }.soldOutToday)
    }

    @Test
    fun detailsNeverSavedAreSentEvenWhenUnchanged() {
        // The server holds details the owner has not saved yet; saving them as they stand sends them.
        val details = ShopDetails(phone = "03-2282 0000", addressLine = "12 Jalan Telawi, Bangsar")
        // apply runs on the fake, so this.shop is the fake's field; the details start unsaved.
        val shop = Shop().apply { this.shop = this.shop.copy(details = details, detailsSaved = false) }
        // Unconfined for both the scope and io, so load and save run to the end inside the calls
        // and the assert needs no waiting.
        val vm = OnlineShopViewModel(CoroutineScope(Dispatchers.Unconfined), shop, io = Dispatchers.Unconfined)
        vm.load()
        vm.saveNameAndDetails("Kedai Nasi", details) {}
        assertEquals(details, shop.savedDetails)
    }

    @Test
    fun aLunchBreakListedAfternoonFirstMergesIntoOneValidDay() {
        // Every day gets an afternoon range listed before a morning one, with a gap from 14:00 to
        // 16:00.
        val split = HoursRules.everyDay().map { it.copy(ranges = listOf(TimeRange("16:00", "22:00"), TimeRange("08:00", "14:00"))) }
        val merged = HoursRules.toggleLunchBreak(split)
        // The merge yields one range from the earliest start, 08:00, to the latest end, 22:00.
        assertEquals(listOf(TimeRange("08:00", "22:00")), merged.first().ranges)
        // validate returns null when it finds nothing wrong with the hours.
        assertNull(HoursRules.validate(merged))
    }
}
