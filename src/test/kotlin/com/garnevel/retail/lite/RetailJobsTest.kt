package com.garnevel.retail.lite

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.retail.lite.host.CombinedCampurWaiterActivity
import com.garnevel.retail.lite.host.CombinedWaiterActivity
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The retail app's jobs from its launcher activity, against the backend stand-in: the mode
 * router keeps an unset device in retail, set up with a setup link, PIN sign-in (a wrong PIN
 * first), the till's float, a sale of several products charged in cash and drained; a setup for
 * another mode hands over to that mode's activity (and a relaunch routes there); the mixed-rice
 * and the standard waiter opened from retail's start; a product without a price, scans, the items
 * editor, app orders paused and resumed, and a move link.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = RetailApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w1280dp-h800dp-land-mdpi",
)
class RetailJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val standIn = StandIns.startBackend()
    private val backend = standIn as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val steps by lazy { JobSteps(compose) { compose.activity } }

    @After
    fun tearDown() {
        StandIns.stop(standIn)
    }

    @Test
    fun setUpSignInSellAndCharge() {
        setUp("MRT673")
        settleUntil { shown(hasTestTag("pin-1")) }
        assertTrue(backend.state.setupCodes.getValue("MRT673").used)
        // A wrong PIN leaves the pad up; the cashier's own opens the till.
        pin("123123")
        settle(1500)
        assertFalse(shown(hasTestTag("btnConfirmFloat")))
        openTill()
        tapText("Mineral Water 500ml")
        tapText("Potato Chips 60g")
        tapText("Mineral Water 500ml")
        settleUntil { shown(hasText("RM7.10")) }
        tap("checkoutBar")
        tap("tenderMethod-1")
        tap("num-5")
        tap("num-0")
        tap("btnPay")
        settleUntil { shown(hasText("Payment complete")) }
        assertTrue(shown(hasText("RM42.90", substring = true)))
        settleUntil { backend.state.syncedRows("Ticket").isNotEmpty() }
        assertEquals("7.10", backend.state.syncedRows("Ticket").single().path("Total").asText())
    }

    @Test
    fun aTicketIsParkedAndRecalled() {
        setUp("MRT673")
        openTill()
        tapText("Mineral Water 500ml")
        tapText("Potato Chips 60g")
        settleUntil { shown(hasText("RM5.30")) }
        tap("btnHoldTicket")
        settleUntil { !shown(hasText("RM5.30")) }
        tap("btnTicketMore")
        tap("menuSavedTickets")
        tapNode(tagged("savedTicket-"))
        settleUntil { shown(hasText("RM5.30")) }
    }

    @Test
    fun aLineGetsAQuantityAndAPercentDiscount() {
        setUp("MRT673")
        openTill()
        tapText("Mineral Water 500ml")
        tapNode(tagged("btnModifyLine-"))
        tap("btnModifyInc")
        tap("chipDiscountPercent")
        type("modifyDiscount", "10")
        tap("btnModifySave")
        // 2 x 1.80 less 10%.
        settleUntil { shown(hasText("RM3.24")) }
    }

    @Test
    fun anAppOrderRingsIsPackedAndHandedOverThroughCheckout() {
        setUp("MRT673")
        openTill()
        // The owner turns app orders on; a customer orders from the online shop.
        StandIns.call(standIn, "PUT", "/api/lite/app-orders/settings", """{"Enabled":true,"Pickup":true,"CashAtPickup":true}""")
        val line = { no: Int, product: String, name: String, qty: Int, price: String ->
            """{"LineId":"a0000000-0000-4000-8000-00000000000$no","ProductId":"b1000000-0000-4000-8000-00000000000$product","ProductName":"$name","Quantity":$qty,"UnitPrice":$price}"""
        }
        StandIns.call(
            standIn, "POST", "/api/fb/order-requests",
            """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Nadia","Method":"PickUp","Channel":"WebStore",""" +
                """"Lines":[${line(1, "a", "Mineral Water 500ml", 2, "1.80")},${line(2, "b", "Potato Chips 60g", 1, "3.50")}]}""",
        )
        // Back in the foreground the app reads its app-order settings and polls.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        tap("appOrderBannerOpen")
        tap("appOrderAccept")
        tap("appOrderPack-a0000000-0000-4000-8000-000000000001")
        tap("appOrderPack-a0000000-0000-4000-8000-000000000002")
        tap("appOrderReady")
        tap("appOrderHandover")
        tap("btnPayExact")
        tap("btnPay")
        val order = { backend.state.table("OrderRequest").single() }
        settleUntil { order().path("Status").asText() == "Completed" && backend.state.syncedRows("Receipt").isNotEmpty() }
        assertEquals(order().path("CounterReceiptNo").asText(), backend.state.syncedRows("Receipt").single().path("No").asText())
        // The handed-over order is found on the receipts list by its order number.
        compose.mainClock.advanceTimeBy(1_000)
        tapText("New sale")
        tap("btnTicketMore")
        tap("menuReceipts")
        type("receiptSearch", "A001")
        settleUntil { shown(hasTestTag("appOrderReceipt-A001") and hasAnyDescendant(hasText("RM7.10"))) }
    }

    @Test
    fun theTillIsLockedForAnotherCashierWhoClosesHisWithACount() {
        setUp("MRT673")
        openTill()
        tap("btnTicketMore")
        tap("menuLockTill")
        tap("btnLockTill")
        // Ben opens his own till behind the locked one.
        pin("222222")
        settleUntil { shown(hasText("Ben Tan")) }
        tap("num-5")
        tap("num-0")
        tap("btnConfirmFloat")
        tap("btnTicketMore")
        tap("menuCloseTill")
        tap("btnCloseTillYes")
        tap("num-5")
        tap("num-0")
        // A blind count is checked first, then the reconciliation shows.
        if (shown(hasTestTag("btnCloseCheckCount"))) tap("btnCloseCheckCount")
        tap("btnCloseTillConfirm")
        settleUntil { backend.state.syncedRows("SalesTill").any { it.path("Status").asInt() == 2 } }
    }

    @Test
    fun aReceiptIsReprintedAndItsPaymentChangedToCard() {
        // Sold on a counter whose clock is on another day than the store's: the receipt still
        // lists under the store's today and prints its day.
        steps.onAnotherDayThanTheStore { sellChipsAndOpenTheReceipt() }
        tap("btnReprint")
        settleUntil { StandIns.printed().contains("Potato Chips") }
        steps.assertPrintedOnTheStoresDay()
        // The cashier's own sale: no supervisor PIN is asked.
        tap("btnChangePayment")
        tap("changePaymentType-CARD")
        type("changePaymentReason", "Paid by card")
        tap("btnChangePaymentConfirm")
        // The till's takings now count the sale as card.
        settleUntil { shown(hasTestTag("changePaymentDone")) && shown(hasTestTag("tillTakingsChip-CARD")) }
    }

    @Test
    fun settingsRefuseABadServerUrlAndSaveAGoodOne() {
        setUp("MRT673")
        openTill()
        tap("btnSettings")
        tap("settingsTechnician")
        type("settingsServerUrl", "not a url")
        tap("btnServerSave")
        settleUntil { shown(hasText("Server invalid")) }
        type("settingsServerUrl", backend.baseUrl)
        tap("btnServerSave")
        settleUntil { shown(hasText("Server saved")) }
    }

    @Test
    fun aReceiptLineIsRefunded() {
        sellChipsAndOpenTheReceipt()
        tap("btnRefund")
        tapNode(tagged("btnRefundInc-"))
        tapNode(tagged("refundReasonPill-"))
        tap("btnProcessRefund")
        settleUntil { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
    }

    @Test
    fun aSetupForAnotherModeHandsOverAndARelaunchRoutesThere() {
        setUp("CNT769")
        val app = ApplicationProvider.getApplicationContext<RetailApp>()
        settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(com.garnevel.count.MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The launcher again: the router opens the count mode and the host finishes.
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(com.garnevel.count.MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun theMixedRiceWaiterOpensFromRetailAndBillsAPlate() {
        inTheStartedWaiter("WRC794", CombinedCampurWaiterActivity::class.java) {
            pin("123123")
            settleUntil { shown(hasText("PIN not recognised")) }
            pin("333333")
            tap("table-T2")
            tap("seatConfirm")
            tap("product-White Rice")
            tap("product-Fried Chicken")
            // The mixed-rice flavour sends no kitchen dockets: the plate's bill prints on the handheld.
            tap("printBill")
            settleUntil { StandIns.printed().contains("Fried Chicken") }
            assertEquals(setOf("White Rice", "Fried Chicken"), backend.state.syncedRows("LineItem").map { it.path("Description").asText() }.toSet())
        }
    }

    @Test
    fun aProductWithoutAPriceIsPricedBeforeItSells() {
        // The back office has a product with no price yet.
        synchronized(backend.state) {
            backend.state.table("Product").add(
                backend.state.mapper.readTree("""{"ProductId":"$GIFT_WRAP","Name":"Gift Wrap","Code":"9556001000057","Type":"InventoryGoods","Category":"Groceries","Selling":0}""") as ObjectNode,
            )
        }
        setUp("MRT673")
        openTill()
        tapText("Gift Wrap")
        type("priceNeededField", "0")
        tap("priceNeededSave")
        settleUntil { shown(hasText("Price needed invalid")) }
        type("priceNeededField", "2.50")
        tap("priceNeededSave")
        settleUntil { shown(hasText("RM2.50")) }
        val row = synchronized(backend.state) { backend.state.table("Product").single { it.path("ProductId").asText() == GIFT_WRAP } }
        assertEquals("2.50", row.path("Selling").decimalValue().setScale(2).toPlainString())
    }

    @Test
    fun scannedBarcodesRingTheirProducts() {
        setUp("MRT673")
        openTill()
        steps.scan("9556001000026")
        steps.scan("9556001000019")
        settleUntil { shown(hasText("RM5.30")) }
        // A code the catalog doesn't know asks what it is.
        steps.scan("4006381333931")
        settleUntil { shown(hasTestTag("unknownScanPrompt")) }
    }

    @Test
    fun anItemIsRepricedInTheItemsEditor() {
        setUp("MRT673")
        openTill()
        tap("btnSettings")
        tap("settingsItems")
        tap("itemRow-$WATER")
        type("editPrice", "")
        tap("editSave")
        settleUntil { shown(hasTestTag("editFormError")) }
        type("editPrice", "2.20")
        tap("editSave")
        settleUntil { shown(hasTestTag("btnItemsAdd")) }
        val row = synchronized(backend.state) { backend.state.table("Product").single { it.path("ProductId").asText() == WATER } }
        assertEquals("2.20", row.path("Selling").decimalValue().setScale(2).toPlainString())
        tap("btnItemsBack")
        tap("btnSettingsBack")
        tapText("Mineral Water 500ml")
        settleUntil { shown(hasText("RM2.20")) }
    }

    @Test
    fun appOrdersArePausedAndResumed() {
        setUp("MRT673")
        // The owner turns app orders on; back in the foreground the app reads the settings, and
        // the till it opens then takes orders.
        StandIns.call(standIn, "PUT", "/api/lite/app-orders/settings", """{"Enabled":true,"Pickup":true,"CashAtPickup":true}""")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        openTill()
        tap("btnSettings")
        // The online shop's status opens the app orders.
        tap("settingsOnlineShop")
        openAppOrders()
        tap("btnOnlineShopToggle")
        settleUntil { shown(hasText("Resume")) }
        val paused = { StandIns.call(standIn, "GET", "/api/lite/app-orders/settings", "").contains("\"PausedUntil\":\"") }
        assertTrue(paused())
        tap("btnOnlineShopToggle")
        settleUntil { shown(hasText("Pause")) }
        assertFalse(paused())
    }

    @Test
    fun aSelfDeliveredAppOrderGetsAProofPhotoAndIsDelivered() {
        setUp("MRT673")
        openTill()
        StandIns.call(standIn, "PUT", "/api/lite/app-orders/settings", """{"Enabled":true,"Pickup":true,"Delivery":true,"SelfDelivery":true,"CashAtPickup":true}""")
        StandIns.call(
            standIn, "POST", "/api/fb/order-requests",
            """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Nadia","Method":"Delivery","Channel":"KhaiDelivery","KhaiSelfDelivery":true,""" +
                """"Lines":[{"LineId":"$LINE","ProductId":"$WATER","ProductName":"Mineral Water 500ml","Quantity":3,"UnitPrice":1.80}]}""",
        )
        val order = { synchronized(backend.state) { backend.state.table("OrderRequest").single() } }
        val id = order().path("OrderRequestId").asText()
        tap("btnSettings")
        tap("settingsOnlineShop")
        openAppOrders()
        tap("onlineOrder-$id")
        tap("appOrderAccept")
        tap("appOrderPack-$LINE")
        tap("appOrderReady")
        // The shop's own rider takes it out; the counter charges the handover.
        settleUntil { order().path("Status").asText() == "ReadyForPickup" }
        StandIns.call(standIn, "POST", "/api/fb/order-requests/$id/dispatch", "")
        tap("appOrderHandover")
        tap("btnPayExact")
        tap("btnPay")
        settleUntil { shown(hasText("Payment complete")) }
        compose.mainClock.advanceTimeBy(1_000)
        tapText("New sale")
        tap("onlineOrder-$id")
        tap("kmProofTake")
        StandIns.answerCamera(compose.activity)
        settleUntil { order().has("Proof") }
        tap("appOrderDelivered")
        settleUntil { order().path("Status").asText() == "Delivered" }
    }

    @Test
    fun theWaiterOpensFromRetailAndSendsAnOrderToTheKitchen() {
        inTheStartedWaiter("WTR937", CombinedWaiterActivity::class.java) {
            pin("333333")
            tap("table-T3")
            tap("seatConfirm")
            tap("product-Mee Goreng")
            tap("product-Roti Canai")
            tap("sendToKitchen")
            settleUntil { shown(hasText("Sent to kitchen")) }
            assertTrue(StandIns.printed().contains("Roti Canai"))
            assertEquals(setOf("Mee Goreng", "Roti Canai"), backend.state.syncedRows("LineItem").map { it.path("Description").asText() }.toSet())
        }
    }

    @Test
    fun anAppOrderIsRefusedWithAReason() {
        setUp("MRT673")
        openTill()
        val id = placeAppOrder("")
        tap("onlineOrder-$id")
        tap("appOrderCantDo")
        tap("appOrderReason-LooksWrong")
        tap("appOrderCantTell")
        val order = { synchronized(backend.state) { backend.state.table("OrderRequest").single() } }
        settleUntil { order().path("Status").asText() == "Rejected" }
        assertEquals("SuspectedFraud", order().path("RejectReasonCode").asText())
    }

    @Test
    fun aTransferSlipIsViewedAndMarkedReceivedBeforeTheHandover() {
        setUp("MRT673")
        openTill()
        val id = placeAppOrder(""""PaymentMethod":"BankTransfer",""")
        // The customer's slip comes with the order.
        StandIns.call(standIn, "POST", "/api/public/order-requests/$id/payment-slip", """{"Image":"$SLIP_PNG"}""")
        tap("onlineOrder-$id")
        tap("appOrderAccept")
        tap("appOrderPack-$LINE")
        tap("appOrderReady")
        val order = { synchronized(backend.state) { backend.state.table("OrderRequest").single() } }
        settleUntil { order().path("Status").asText() == "ReadyForPickup" }
        // An unchecked slip holds the handover.
        compose.onNode(hasTestTag("appOrderHandover")).assertIsNotEnabled()
        tap("appOrderViewSlip")
        settleUntil { shown(hasTestTag("appOrderSlipImage")) }
        tapText("Close")
        tap("appOrderPaymentReceived")
        settleUntil { order().path("PaymentStatus").asText() == "Verified" }
        tap("appOrderHandover")
        tap("btnPay")
        settleUntil { order().path("Status").asText() == "Completed" }
    }

    @Test
    fun anAppOrderWithAnItemOutWaitsForTheCustomerThenGetsChatALateNoteAndAProblemAnswered() {
        setUp("MRT673")
        openTill()
        // Open round the clock, so that the shop takes orders whatever the hour the test runs at.
        val allDay = (0..6).joinToString(",") { """{"Day":$it,"Ranges":[{"Opens":"00:00","Closes":"00:00"}]}""" }
        StandIns.call(standIn, "PUT", "/api/lite/online-shop/hours", """{"Hours":[$allDay]}""")
        tap("btnSettings")
        tap("settingsOnlineShop")
        // Ringing on: the counter polls its app orders.
        tap("onlineTurnRingingOn")
        StandIns.call(
            standIn, "POST", "/api/fb/order-requests",
            """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Nadia","Method":"PickUp","Channel":"KhaiDelivery",""" +
                """"Lines":[{"LineId":"$LINE","ProductId":"$WATER","ProductName":"Mineral Water 500ml","Quantity":3,"UnitPrice":1.80},""" +
                """{"LineId":"$CHIPS_LINE","ProductId":"$CHIPS","ProductName":"Potato Chips 60g","Quantity":1,"UnitPrice":3.50}]}""",
        )
        val order = { synchronized(backend.state) { backend.state.table("OrderRequest").single().deepCopy() } }
        val id = order().path("OrderRequestId").asText()
        openAppOrders()
        tap("onlineOrder-$id")
        tap("appOrderOut-$CHIPS_LINE")
        tap("appOrderAccept")
        settleUntil { order().path("Changes").path("Status").asText() == "Waiting" }
        // The customer takes the order without the chips: only the water is left to pack.
        StandIns.call(standIn, "POST", "/api/public/order-requests/$id/changes/accept", "")
        settleUntil { shown(hasTestTag("appOrderReady")) }
        assertFalse(shown(hasTestTag("appOrderPack-$CHIPS_LINE")))
        // The customer writes; the counter reads it and answers.
        StandIns.call(standIn, "POST", "/api/public/order-requests/$id/chat", """{"Thread":"CustomerShop","ClientId":"c1","Text":"A straw please"}""")
        tap("kmChatCustomer")
        untilChatShows("A straw please")
        type("kmChatInput", "In the bag")
        tap("kmChatSend")
        untilChatShows("In the bag")
        tapText("Media close")
        tap("kmLate")
        tapText("Late reason rain")
        tap("kmLateTell")
        settleUntil { order().path("Late").size() == 1 }
        assertEquals("Rain 10", order().path("Late")[0].let { "${it.path("Reason").asText()} ${it.path("Minutes").asInt()}" })
        // The customer reports a missing water; the list's problems button opens it.
        StandIns.call(standIn, "POST", "/api/fb/order-requests/$id/problems", """{"Kind":"Missing","Wish":"RefundItem","Text":"One water short","ClientId":"p1"}""")
        tap("appOrderDetailBack")
        tap("kmProblems")
        settleUntil { shown(hasText("One water short")) }
        // A refund waits for its slip; a reply goes at once.
        tapText("Prob optional refund DuitNow")
        compose.onNode(tagged("kmProblemAnswer-")).assertIsNotEnabled()
        tapText("Prob optional reply only")
        tapNode(tagged("kmProblemAnswer-"))
        settleUntil { order().path("Problems")[0].path("Answer").path("Action").asText() == "Reply" }
    }

    /** App orders on, a customer's pickup order of three waters ([extra] adds fields), and the app-order list open. */
    private fun placeAppOrder(extra: String): String {
        StandIns.call(standIn, "PUT", "/api/lite/app-orders/settings", """{"Enabled":true,"Pickup":true,"CashAtPickup":true}""")
        StandIns.call(
            standIn, "POST", "/api/fb/order-requests",
            """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Nadia","Method":"PickUp","Channel":"WebStore",$extra""" +
                """"Lines":[{"LineId":"$LINE","ProductId":"$WATER","ProductName":"Mineral Water 500ml","Quantity":3,"UnitPrice":1.80}]}""",
        )
        tap("btnSettings")
        tap("settingsOnlineShop")
        openAppOrders()
        return synchronized(backend.state) { backend.state.table("OrderRequest").single() }.path("OrderRequestId").asText()
    }

    @Test
    fun aDeliveryAskIsAnsweredWithAFeeAndAnotherDeclined() {
        setUp("MRT673")
        openTill()
        StandIns.call(standIn, "PUT", "/api/lite/app-orders/settings", """{"Enabled":true,"Pickup":true,"CashAtPickup":true}""")
        for ((name, km) in listOf("Nadia" to "4.2", "Hafiz" to "2.5")) {
            StandIns.call(standIn, "POST", "/api/lite/delivery-asks", """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"$name","DistanceKm":$km,"BasketSen":2350}""")
        }
        val ask = { name: String -> synchronized(backend.state) { backend.state.table("DeliveryAsk").single { it.path("CustomerName").asText() == name }.deepCopy() } }
        // Back in the foreground the app polls; the ask with the fewest seconds left shows first.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        settleUntil { shown(tagged("deliveryAsk-")) }
        val (first, second) = if (shown(hasText("Nadia"))) "Nadia" to "Hafiz" else "Hafiz" to "Nadia"
        type("deliveryAskFee", "")
        tap("deliveryAskYes")
        settleUntil { shown(hasText("Missing fee")) }
        type("deliveryAskFee", "7.50")
        tap("deliveryAskEta-30")
        tap("deliveryAskYes")
        settleUntil { ask(first).path("Status").asText() == "Quoted" }
        assertEquals(750 to 30, ask(first).path("FeeSen").asInt() to ask(first).path("EtaMinutes").asInt())
        tap("deliveryAskClose")
        settleUntil { shown(hasText(second)) }
        tap("deliveryAskNo")
        settleUntil { ask(second).path("Status").asText() == "Declined" }
        tap("deliveryAskClose")
        settleUntil { !shown(tagged("deliveryAsk-")) }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** From the welcome, the setup code's full screen with the stand-in's setup link for [code]. */
    private fun setUp(code: String) {
        tap("signupHaveCode")
        tap("signupHaveCode")
        type("provisionUrl", "${backend.baseUrl}/setup?code=$code")
        tap("btnConnect")
        tap("btnConfirmProvision")
        settleUntil { shown(hasTestTag("pin-1")) || shown(hasTestTag("btnStart")) }
        if (shown(hasTestTag("btnStart"))) tap("btnStart")
    }

    /** Set up with a waiter's [code]: the hand-over starts [waiter], and [steps] run in it once past its launch gate. */
    private fun inTheStartedWaiter(code: String, waiter: Class<*>, steps: () -> Unit) {
        setUp(code)
        val app = ApplicationProvider.getApplicationContext<RetailApp>()
        settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(waiter.name, started.component?.className)
        ActivityScenario.launch<android.app.Activity>(started).use {
            // The waiter's launch gate waits 2.5 s for the host's update check.
            compose.mainClock.advanceTimeBy(3_000)
            steps()
        }
    }

    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    /** A bag of chips sold for exact cash, then its receipt opened from the receipts list. */
    private fun sellChipsAndOpenTheReceipt() {
        setUp("MRT673")
        openTill()
        tapText("Potato Chips 60g")
        tap("checkoutBar")
        tap("tenderMethod-1")
        tap("btnPayExact")
        tap("btnPay")
        settleUntil { shown(hasText("Payment complete")) }
        // "New sale" arms after a short delay on the composition clock.
        compose.mainClock.advanceTimeBy(1_000)
        tapText("New sale")
        tap("btnTicketMore")
        tap("menuReceipts")
        tapNode(tagged("receiptRow-"))
    }

    /** The cashier's PIN and a float of 100. */
    private fun openTill() {
        pin("111111")
        tap("num-1")
        tap("num-0")
        tap("num-0")
        tap("btnConfirmFloat")
    }

    private fun tagged(prefix: String) = SemanticsMatcher("test tag $prefix*") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    /**
     * The online shop's status card opens the app orders. While the shop is open (by the store's
     * hours) the card's middle holds its Pause button, so the tap goes to the card's top line.
     */
    private fun openAppOrders() {
        settleUntil { shown(hasTestTag("onlineStatus")) }
        val card = compose.onNode(hasTestTag("onlineStatus"))
        runCatching { card.performScrollTo() }
        card.performTouchInput { click(Offset(centerX, 8f)) }
        settle(500)
    }

    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        tapNode(hasTestTag(tag))
    }

    /**
     * Waits until the open chat lists [text], scrolling the list each round: under the test rule the
     * chat poll resumes on an IO thread and writes its messages there, and a write that races the
     * list's measure can leave the list on what it held before (on a device it writes on the main
     * thread). So a chat that still lacks [text] after a few seconds is closed and opened again,
     * which reads the thread anew.
     */
    private fun untilChatShows(text: String) {
        var reopenAt = System.currentTimeMillis() + 5_000
        settleUntil(30_000) {
            if (System.currentTimeMillis() > reopenAt) {
                tapText("Media close")
                tap("kmChatCustomer")
                reopenAt = System.currentTimeMillis() + 5_000
            }
            compose.onAllNodes(hasTestTag("kmChatMessages"))[0].performScrollToIndex(0)
            shown(hasText(text))
        }
    }

    private fun tapText(text: String) {
        settleUntil { shown(hasText(text)) }
        tapNode(hasText(text))
    }

    private fun tapNode(matcher: SemanticsMatcher) {
        settleUntil { shown(matcher) }
        val node = compose.onAllNodes(matcher, useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        settle(150)
    }

    private fun type(tag: String, text: String) {
        settleUntil { shown(hasTestTag(tag)) }
        compose.onAllNodes(hasSetTextAction() and hasTestTag(tag))[0].performTextReplacement(text)
        settle(100)
    }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                dump()
                throw AssertionError("timed out waiting on the screen")
            }
            settle(40)
        }
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // State that the app's coroutines set off the main thread is made visible here, as the
            // device's own snapshot manager does (whose main-looper dispatch a prior test may leave stuck).
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }

    private fun dump() {
        val out = StringBuilder()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0, out) }
        println(out)
    }

    private fun walk(node: SemanticsNode, depth: Int, out: StringBuilder) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() },
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            c.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
        )
        if (parts.isNotEmpty()) out.append("  ".repeat(depth)).append(parts.joinToString(" ")).append('\n')
        node.children.forEach { walk(it, if (parts.isEmpty()) depth else depth + 1, out) }
    }

    private companion object {
        const val WATER = "b1000000-0000-4000-8000-00000000000a"
        const val GIFT_WRAP = "b1000000-0000-4000-8000-0000000000f1"
        const val LINE = "a0000000-0000-4000-8000-000000000009"
        const val CHIPS = "b1000000-0000-4000-8000-00000000000b"
        const val CHIPS_LINE = "a0000000-0000-4000-8000-000000000008"
        const val SLIP_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNQSDgARwzEcQD+QxQB7BidQwAAAABJRU5ErkJggg=="
    }
}
