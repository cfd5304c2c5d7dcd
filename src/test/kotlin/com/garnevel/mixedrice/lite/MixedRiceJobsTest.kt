package com.garnevel.mixedrice.lite

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowToastOnAnyThread
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

/**
 * The mixed-rice counter's jobs from its launcher activity, against the backend and printer
 * stand-ins: set up from the sign-up screen with a setup link, PIN sign-in with the opening float,
 * plates sold with portions and add-ons, a dish's long-press sheet, scanned lines modified, parked
 * and recalled, charged in cash with the receipt and the kitchen chit printed and the sale drained.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = NasiCampurApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class, ShadowToastOnAnyThread::class],
    instrumentedPackages = ["androidx.work.impl"],
    // The counter's landscape screen, so the whole dish grid is laid out.
    qualifiers = "w1280dp-h800dp-land-mdpi",
)
class MixedRiceJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = CampurLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(CampurLiteMode) as? com.garnevel.mixedrice.lite.di.AppContainer)?.scope?.cancel()
        held.set(CampurLiteMode, null)
    }

    @Test
    fun aSetupLinkFromTheSignUpScreenProvisionsAndAWrongPinIsRefused() {
        setUp()
        assertTrue(backend.state.setupCodes.getValue("RCE796").used)
        steps.pin("123123")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("btnConfirmFloat")) }
        keypad("5", "0")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        assertTrue(steps.shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun platesAreChargedInCashPrintedWithTheirKitchenChitAndDrained() {
        // The counter's clock is on another day than the store's: the receipt takes the store's.
        steps.onAnotherDayThanTheStore { signIn() }
        sellThreePlates()
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        keypad("1", "0")
        steps.tap("btnPayPrint")
        // Ten ringgit doesn't cover RM15.15: the sale waits for more cash.
        assertTrue(steps.shown(hasText("Check tender")))
        keypad("del", "del", "2", "0")
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("Payment complete")) }
        assertTrue(steps.shown(hasText("RM4.85")))
        steps.until { StandIns.printed().contains("White Rice (Large)") && StandIns.printed().contains("Hot Kitchen") }
        val printed = StandIns.printed()
        assertTrue(printed, printed.contains("Fried Chicken (Small)    3.20") && printed.contains("TOTAL:     15.15"))
        steps.assertPrintedOnTheStoresDay()
        // The plates' chit goes to the Hot Kitchen's printer, fetched with the new store's kitchens.
        val chit = printed.split("--- job").single { it.contains("Hot Kitchen") }
        assertTrue(chit, chit.contains("1x Nasi Lemak") && chit.contains("+ Fried egg") && chit.contains(">> (Small)"))
        steps.until { backend.state.syncedRows("Ticket").isNotEmpty() && backend.state.syncedRows("KitchenOrder").isNotEmpty() }
        assertEquals(0, "15.15".toBigDecimal().compareTo(backend.state.syncedRows("Ticket").single().path("Total").asText().toBigDecimal()))
        assertEquals(3, backend.state.syncedRows("LineItem").size)
    }

    @Test
    fun aParkedTicketIsRecalledIntoTheSale() {
        signIn()
        sellThreePlates()
        steps.tap("btnSaveTicket")
        steps.until { steps.shown(hasText("Saved tickets (1)")) }
        assertTrue(steps.shown(hasText("No items")))
        steps.tap("btnSavedTickets")
        steps.tapNode(steps.tagged("savedTicket-"))
        steps.until { steps.shown(hasText("3 items")) }
        assertTrue(steps.shown(hasText("RM15.15", substring = true)))
    }

    @Test
    fun aLongPressOnADishOpensItsSoldOutSheet() {
        signIn()
        compose.onAllNodes(hasTestTag("productTile-b1000000-0000-4000-8000-000000000005"), useUnmergedTree = true)[0]
            .performTouchInput { longClick() }
        steps.until { steps.shown(hasTestTag("soldOutSheet")) }
        assertTrue(steps.shown(hasText("Mee Goreng")) && steps.shown(hasTestTag("soldOutToday")))
        // A long press adds nothing to the sale.
        assertTrue(steps.shown(hasText("No items")))
    }

    @Test
    fun addOnsAreChosenAndScannedLinesGetAQuantityAndDiscounts() {
        signIn()
        steps.tap("productTile-b1000000-0000-4000-8000-000000000004")
        steps.tap("addon-EGG")
        steps.tap("addon-SAMBAL")
        steps.tap("btnConfirmOptions")
        steps.scan("9556001000019")
        steps.scan("9556001000019")
        steps.scan("9556001000026")
        steps.until { steps.shown(hasText("4 items")) }
        // Water × 2 → × 3 less 10 %; chips less RM0.50.
        modifyLine("Mineral Water 500ml") {
            steps.tap("btnItemQtyInc")
            steps.tap("btnDiscountPercent")
            steps.type("itemDiscount", "10")
        }
        modifyLine("Potato Chips 60g") {
            steps.tap("btnDiscountFixed")
            steps.type("itemDiscount", "0.50")
        }
        steps.tap("btnOpenTicket")
        steps.until { steps.shown(hasText("RM4.86")) && steps.shown(hasText("RM3.00")) }
        // 8.50 + 1.20 + 0.50 + 4.86 + 3.00
        assertTrue(steps.shown(hasText("RM18.06", substring = true)))
    }

    @Test
    fun aReceiptIsReprintedAndItsPaymentChangedToQr() {
        signIn()
        sellThreePlates()
        chargeWithTwenty()
        openReceipt()
        // The built-in printer's recorder keeps the jobs of the earlier tests in this JVM.
        val receipts = StandIns.printed().split("TOTAL:").size
        steps.tap("btnReprint")
        steps.until { StandIns.printed().split("TOTAL:").size == receipts + 1 }
        steps.tap("btnChangePayment")
        steps.tap("changePaymentType-DUITNOW")
        steps.type("changePaymentReason", "Paid by QR")
        steps.tap("btnChangePaymentConfirm")
        steps.until { steps.shown(hasTestTag("changePaymentDone")) && steps.shown(hasTestTag("tillTakingsChip-DUITNOW")) }
        // The correction waits in the outbox for the next drain: "sync now".
        steps.tap("btnChangePaymentOk")
        steps.tap("tab-Settings")
        steps.tap("btnSyncNow")
        steps.until { backend.state.syncedRows("Payment").any { it.path("Name").asText() == "DuitNow QR" } }
        // The till's close counts the QR payment: the RM15.15 is no longer expected in the drawer.
        steps.tap("tab-Sale")
        steps.openCloseTill()
        steps.until { steps.shown(hasText("RM0.00") and hasTestTag("expectedCashAmount")) }
    }

    @Test
    fun twoPlatesOfAReceiptAreRefunded() {
        signIn()
        sellThreePlates()
        chargeWithTwenty()
        openReceipt()
        steps.tap("btnRefund")
        // The nasi lemak stays sold; the rice and the chicken go back.
        steps.tapNode(steps.tagged("btnRefundDec-"))
        steps.tap("refundReasonPill-wrong")
        steps.until { steps.shown(hasText("RM5.45") and hasTestTag("refundTotal")) }
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("btnRefundDone")) }
        steps.until { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
        val returned = backend.state.syncedRows("ReturnedReceipt").single()
        assertEquals(2, returned.path("ReturnedItems").size())
        assertEquals(0, "5.45".toBigDecimal().compareTo(returned.path("RefundPayments").single().path("Amount").asText().toBigDecimal()))
    }

    @Test
    fun theTillIsLockedForBenWhoClosesItWithABlindRecount() {
        backend.state.table("Setting").single { it.path("Key").asText() == "pos.loss-prevention.policy" }
            .put("Value", "{\"EnableCashVariance\":true,\"CashVarianceTolerance\":1.00,\"BlindCashCount\":true}")
        signIn()
        steps.tap("btnPosMore")
        steps.tapNode(hasText("Lock till"))
        steps.tap("btnLockTill")
        steps.pin("222223")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        steps.pin("222222")
        keypad("2", "0")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasText("Ben Tan")) && steps.shown(hasTestTag("posGrid")) }
        steps.openCloseTill()
        // The expected cash stays hidden until the count is checked: RM5 short, so count again.
        keypad("1", "5")
        assertTrue(steps.shown(hasTestTag("tillBlindCountNote")))
        steps.tap("btnCloseCheckCount")
        steps.until { steps.shown(hasText("-RM5.00") and hasTestTag("tillShortOver")) }
        steps.tap("btnCloseRecount")
        keypad("2", "0")
        steps.tap("btnCloseCheckCount")
        steps.tap("btnCloseTillConfirm")
        steps.until { steps.shown(hasTestTag("tillClosedSummary")) }
        steps.until { StandIns.printed().contains("TILL CLOSURE") }
        assertTrue(StandIns.printed().contains("Counted Cash:              20.00"))
        steps.tap("btnCloseDone")
        steps.until { steps.shown(hasTestTag("pin-1")) }
        steps.until { backend.state.syncedRows("SalesTill").any { it.path("Cashier").asText() == "Ben Tan" && it.path("Status").asInt() == 2 } }
    }

    @Test
    fun aDishAddedOnTheMenuSellsAsALargePlate() {
        signIn()
        steps.addDish("Sambal Sotong", "6.80", "Rice & Sides")
        steps.tap("addDone")
        steps.until { steps.shown(hasText("Sambal Sotong")) }
        assertTrue(backend.state.table("Product").any { it.path("Name").asText() == "Sambal Sotong" })
        steps.tap("tab-Sale")
        steps.tapNode(hasText("Sambal Sotong"))
        steps.tap("portion-Large")
        // 6.80 × 1.5
        steps.until {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM10.20", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aDishRenamedAndRepricedInTheEditorSellsUnderItsNewName() {
        signIn()
        steps.tap("tab-Menu")
        steps.tap("itemRow-$MEE_GORENG")
        steps.until { merged(hasTestTag("editName") and hasText("Mee Goreng")) }
        // A blank name is refused before anything is sent.
        steps.type("editName", "")
        steps.tap("editSave")
        assertTrue(steps.shown(hasTestTag("editFormError")))
        steps.type("editName", "Mee Goreng Mamak")
        steps.type("editPrice", "7.40")
        steps.tap("editSave")
        steps.until { steps.shown(hasTestTag("btnItemsAdd")) }
        assertTrue(backend.state.table("Product").any { it.path("Name").asText() == "Mee Goreng Mamak" && it.path("Selling").decimalValue().compareTo("7.40".toBigDecimal()) == 0 })
        steps.tap("tab-Sale")
        steps.until { merged(hasTestTag("productTile-$MEE_GORENG") and hasText("Mee Goreng Mamak") and hasText("RM7.40")) }
    }

    @Test
    fun aDishMarkedSoldOutTodayIsTaggedOnTheGridAndTheMenu() {
        signIn()
        compose.onAllNodes(hasTestTag("productTile-$MEE_GORENG"), useUnmergedTree = true)[0].performTouchInput { longClick() }
        steps.tap("soldOutToday")
        steps.until { !steps.shown(hasTestTag("soldOutSheet")) && steps.shown(hasText("Sold out")) }
        assertTrue(StandIns.state(backend).contains("sold out [$MEE_GORENG]"))
        assertEquals("Mee Goreng is sold out today", ShadowToast.getTextOfLatestToast())
        steps.tap("tab-Menu")
        steps.until { steps.shown(hasTestTag("itemSoldOut-$MEE_GORENG")) }
    }

    @Test
    fun theOwnersPinGetsAMoveCodeForThisCounterAndOpensTheNewApp() {
        setUp()
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.moveOut("654321")
        val code = compose.onAllNodes(hasTestTag("liteMoveCode"), useUnmergedTree = true)[0]
            .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // A fresh setup code of this counter, handed to the new app in its move link.
        assertEquals(backend.state.setupCodes.getValue("RCE796").deviceId, backend.state.setupCodes.getValue(code).deviceId)
        val started = generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.toList()
        assertTrue("$started", started.any { it.dataString.orEmpty().startsWith("khaid-lite://move?code=$code&") })
    }

    @Test
    fun kitchenRoutingSendsTheHotKitchenToTheReceiptPrinter() {
        signIn()
        steps.routeKitchens("c7000000-0000-4000-8000-000000000002-receipt")
        steps.tap("tab-Sale")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000005")
        steps.tap("portion-Normal")
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        steps.tap("btnPayExact")
        steps.tap("btnPayPrint")
        steps.until { StandIns.printed().contains("1x Mee Goreng (Normal)") && StandIns.printed().contains("Hot Kitchen") }
        val (network, builtIn) = StandIns.printed().split("built-in printer")
        assertTrue(network, !network.contains("Hot Kitchen") && builtIn.contains("1x Mee Goreng\n  >> (Normal)"))
    }

    @Test
    fun theOnlineScreensAreReachedFromTheCounter() {
        signIn()
        steps.tap("tab-Online")
        steps.until { steps.shown(hasTestTag("liteOrdersList")) }
        listOf("settingsPayments", "settingsRiders", "settingsDelivery", "settingsOnlineShop").forEach { row ->
            steps.tap("tab-Settings")
            steps.tap(row)
            steps.until { steps.shown(hasTestTag("onlineBack")) }
            back()
        }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, from the sign-up screen's "have a setup code". */
    private fun setUp() {
        steps.tap("signupHaveCode")
        steps.tap("signupHaveCode")
        steps.setUp(backend.baseUrl, "RCE796")
        steps.until { steps.shown(hasTestTag("pin-1")) }
    }

    private fun signIn() {
        setUp()
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
    }

    /** Nasi lemak with a fried egg, a large white rice and a small fried chicken: RM15.15. */
    private fun sellThreePlates() {
        steps.tap("productTile-b1000000-0000-4000-8000-000000000004")
        steps.tap("addon-EGG")
        steps.tap("btnConfirmOptions")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000007")
        steps.tap("portion-Large")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000008")
        steps.tap("portion-Small")
        steps.until { steps.shown(hasText("3 items")) }
        assertTrue(steps.shown(hasText("RM15.15", substring = true)))
    }

    /** Opens the cart line [name] (a plain line) in the line editor, runs [edit] and saves. */
    private fun modifyLine(name: String, edit: () -> Unit) {
        // The Tea chip hides the grocery tiles, so the name is the cart line's.
        steps.tap("posCategory-Tea")
        steps.tap("btnOpenTicket")
        steps.tapNode(hasText(name))
        edit()
        steps.tap("btnItemSave")
    }

    /** Cash: a twenty for the RM15.15 of [sellThreePlates], then a new sale. */
    private fun chargeWithTwenty() {
        steps.payCash("tender-RM20.00")
        steps.newSale()
    }

    private fun openReceipt() {
        steps.tap("tab-Receipts")
        steps.tapNode(steps.dayNumbered("", "-3583-0001-0001", substring = true))
    }

    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        steps.settle(300)
    }

    /** Whether a node of the merged tree, where a tile's texts meet its tag, matches. */
    private fun merged(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun keypad(vararg keys: String) = keys.forEach { steps.tap("num-$it") }

    private companion object {
        const val MEE_GORENG = "b1000000-0000-4000-8000-000000000005"
    }
}
