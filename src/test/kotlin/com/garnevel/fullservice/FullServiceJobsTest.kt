/*
 * Drives the full-service app's MainActivity under Robolectric against the test backend and the
 * printer recorder, through the shared JobSteps helper. openTill is the common start: setup link,
 * a cashier's PIN and a float of 150, ending on the tables floor. cashSaleAt and openTheReceipt
 * build on it. Checks read three places: the screen, the rows the app has synced to backend.state,
 * and the text of StandIns.printed. That text is split into jobs on the "--- job" marker, and the
 * built-in printer's part is what follows the "built-in printer" label.
 */
package com.garnevel.fullservice

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.garnevel.fullservice.lite.FnbFullApp
import com.garnevel.fullservice.lite.FnbLiteMode
import com.garnevel.fullservice.lite.MainActivity
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.JobSteps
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The full-service app's jobs from its launcher activity, against the backend and printer
 * stand-ins: set up with a setup link, PIN and float onto the tables floor, and a table's order
 * parked, reopened for more, charged in cash with its chits at the kitchen stations.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = FnbFullApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
class FullServiceJobsTest {
    // Started before the activity rule: the printers are bound and the link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Gets the compose rule and a lambda for the activity, so the activity is looked up only when
     * a step needs it.
     */
    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = FnbLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(FnbLiteMode) as? AppContainer)?.scope?.cancel()
        held.set(FnbLiteMode, null)
    }

    @Test
    fun setupAndPinOpenTheTillOntoTheTablesOfTheStore() {
        openTill()
        // The setup code from the link is spent on the backend.
        assertTrue(backend.state.setupCodes.getValue("DNE736").used)
        steps.until { steps.shown(hasTestTag("tableTile-T4")) }
        // The stand-in's six tables of the store, all free.
        assertTrue(steps.shown(hasText("6") and hasTestTag("tablesFree")))
        assertTrue(steps.shown(steps.dayNumbered("Till number: ", "-0726-0001")))
    }

    @Test
    fun aTableOrderIsParkedReopenedForMoreAndChargedWithItsChitsAtTheStations() {
        // The counter's clock is on another day than the store's: the receipt takes the store's.
        steps.onAnotherDayThanTheStore { openTill() }
        steps.tap("tableTile-T2")
        // Nasi Lemak with the EGG add-on, then Teh Tarik with less sugar, its quantity raised to 2
        // in the options sheet before confirming.
        steps.tap("productTile-b1000000-0000-4000-8000-000000000004")
        steps.tap("addon-EGG")
        steps.tap("btnConfirmOptions")
        steps.tap("posCategory-Tea")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000003")
        steps.tap("addon-LESS-SUGAR")
        steps.tap("btnOptionQtyInc")
        steps.tap("btnConfirmOptions")
        // Saving parks the order on the table without payment, and the tile then shows the 15.70
        // so far.
        steps.tap("btnSaveOrder")
        steps.until { merged(hasTestTag("tableTile-T2") and hasText("RM15.70", substring = true)) }
        // Later: one more dish for the table, then the bill.
        steps.tap("tableTile-T2")
        steps.tap("posCategory-Food")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000005")
        // One Mee Goreng at 7.50 takes the bill from 15.70 to 23.20.
        steps.until { charge("RM23.20") }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        // Paying 50.00 in cash leaves 26.80 change.
        steps.tap("tender-RM50.00")
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("RM26.80")) && StandIns.printed().contains("Change:") }
        val printed = StandIns.printed()
        val jobs = printed.split("--- job")
        // Each job is checked alone: the hot kitchen chit holds both the parked dish and the later
        // one for T2, while the drinks go to the bar.
        assertTrue(printed, jobs.any { it.contains("Hot Kitchen") && it.contains("Table: T2") && it.contains("1x Nasi Lemak") && it.contains("1x Mee Goreng") })
        assertTrue(printed, jobs.any { it.contains("Drinks Bar") && it.contains("2x Teh Tarik") })
        assertTrue(printed, printed.contains("Change:                  26.80"))
        steps.assertPrintedOnTheStoresDay()
        // Two kitchen orders and one ticket, whose synced total matches the charge.
        steps.until { backend.state.syncedRows("KitchenOrder").size == 2 && backend.state.syncedRows("Ticket").isNotEmpty() }
        assertEquals("23.20", backend.state.syncedRows("Ticket").single().path("Total").asText())
        steps.newSale()
        // After the sale the table is free again.
        steps.until { merged(hasTestTag("tableTile-T2") and hasText("Table status free")) }
    }

    @Test
    fun aTakeawayUnderANameIsChargedByCardWithItsChitsAtTheStations() {
        openTill()
        steps.tap("takeawayRow")
        steps.type("takeawayName", "Encik Rahim")
        steps.tap("btnTakeawayNew")
        steps.until { steps.shown(hasTestTag("posOrderTitle") and hasText("Encik Rahim")) }
        steps.tap("productTile-b1000000-0000-4000-8000-000000000004")
        steps.tap("btnConfirmOptions")
        steps.tap("posCategory-Tea")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000003")
        steps.tap("btnConfirmOptions")
        // Nasi Lemak and one Teh Tarik without add-ons come to 11.50, paid by card with no tender
        // amount chosen.
        steps.until { charge("RM11.50") }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-0")
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("Payment complete")) && StandIns.printed().contains("Card:") }
        val jobs = StandIns.printed().split("--- job")
        assertTrue(jobs.any { it.contains("Hot Kitchen") && it.contains("TAKEAWAY") && it.contains("Encik Rahim") && it.contains("1x Nasi Lemak") })
        // The customer receipt is the job marked as take away, with a card line for the full
        // 11.50.
        assertTrue(jobs.any { it.contains("** TAKE AWAY **") && it.contains("Card:                      11.50") })
        // The card payment is synced under the name Card.
        steps.until { backend.state.syncedRows("Payment").any { it.path("Name").asText() == "Card" } }
    }

    @Test
    fun aReceiptIsReprintedAndOneLineRefunded() {
        openTill()
        // The built-in printer's recorder keeps the jobs of the earlier tests in this JVM.
        val seen = builtInJobs().size
        cashSaleAt("T3")
        openTheReceipt()
        steps.tap("btnReprint")
        // The original receipt and the reprint both carry the 9.50 total, so two new jobs must
        // match.
        steps.until { builtInJobs().drop(seen).count { it.contains("TOTAL:      9.50") } == 2 }
        steps.tap("btnRefund")
        // Only the Mee Goreng goes back.
        steps.tapNode(steps.tagged("btnRefundDec-"))
        // The refund total falls to 7.50, the Mee Goreng's price.
        steps.until { steps.shown(hasTestTag("refundTotal") and hasText("RM7.50")) }
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("refundComplete")) }
        steps.until { backend.state.syncedRows("ReturnedReceipt").size == 1 }
        val returned = backend.state.syncedRows("ReturnedReceipt").single().toString()
        // The synced return names only the dish that went back.
        assertTrue(returned, returned.contains("Mee Goreng") && !returned.contains("Roti Canai"))
    }

    @Test
    fun theTillIsLockedAndAnotherCashierSignsInAfterAWrongPin() {
        openTill()
        steps.tap("tableTile-T1")
        // Lock till sits in the More menu, reached from an open table.
        steps.tapNode(hasText("More"))
        steps.tapNode(hasText("Lock till"))
        steps.until { steps.shown(hasTestTag("lockTillCashier") and hasText("Aisyah Rahman", substring = true)) }
        steps.tap("btnLockTill")
        // One digit off the second cashier's PIN, refused before the right one is entered.
        steps.pin("222221")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        steps.pin("222222")
        // Ben counts his own float.
        steps.until { steps.shown(hasText("Ben Tan")) && steps.shown(hasTestTag("btnConfirmFloat")) }
    }

    @Test
    // On the phone-sized screen the composition never idles once the change-payment dialog is
    // up over the receipt sheet (under the test rule only; AppShell at that size completes).
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun aReceiptsCashPaymentIsChangedToCardAndDrained() {
        openTill()
        cashSaleAt("T3")
        openTheReceipt()
        steps.tap("btnChangePayment")
        steps.tap("changePaymentType-CARD")
        steps.type("changePaymentReason", "Guest paid by card")
        steps.tap("btnChangePaymentConfirm")
        // The change is applied, and the takings now show a CARD chip.
        steps.until { steps.shown(hasTestTag("changePaymentDone")) && steps.shown(hasTestTag("tillTakingsChip-CARD")) }
        // One sale in the till's takings: its lines belong to its ticket.
        assertTrue(steps.shown(hasTestTag("tillTakingsCount") and hasText("1", substring = true)))
        steps.tap("btnChangePaymentOk")
        // A manual sync from settings sends the changed payment to the backend.
        steps.tap("tab-Settings")
        steps.tap("btnSyncNow")
        steps.until { backend.state.syncedRows("Payment").any { it.path("Name").asText() == "Card" } }
    }

    @Test
    fun theTillIsClosedOnACountShortOfTheCashWithItsSummaryShownAndPrinted() {
        openTill()
        cashSaleAt("T1")
        steps.tap("tableTile-T1")
        steps.openCloseTill()
        // The float of 150 and the sale's 9.50.
        steps.closeTillCounting(hasTestTag("expectedCashAmount") and hasText("RM159.50"), "155")
        steps.until { steps.shown(hasTestTag("tillClosedSummary")) }
        // A count of 155 against the expected 159.50 is 4.50 short.
        assertTrue(steps.shown(hasTestTag("tillShortOver") and hasText("-RM4.50")))
        steps.until { StandIns.printed().contains("TILL CLOSURE") }
        // The printed closure shows the counted figure at two decimals.
        assertTrue(StandIns.printed(), StandIns.printed().contains("Counted Cash:             155.00"))
        steps.until { backend.state.syncedRows("SalesTill").any { it.path("Status").asInt() == 2 } }
    }

    @Test
    fun aDishAddedToTheMenuAndRepricedIsSoldAtATable() {
        openTill()
        // The dish goes into Food at 12.50 and is repriced to 13.00 before it is sold.
        steps.addDish("Laksa Penang", "12.50", "Food")
        steps.tap("addNext")
        steps.until { steps.shown(hasTestTag("addAdded-Laksa Penang")) }
        steps.tap("addDone")
        // Waits for the product on the backend to learn its id, which both the item row and the
        // product tile tags use.
        steps.until { backend.state.table("Product").any { it.path("Name").asText() == "Laksa Penang" } }
        val id = backend.state.table("Product").first { it.path("Name").asText() == "Laksa Penang" }.path("ProductId").asText()
        steps.type("itemsSearch", "Laksa")
        steps.tap("itemRow-$id")
        steps.type("editPrice", "13.00")
        steps.tap("editSave")
        steps.until { steps.shown(hasTestTag("btnItemsAdd")) }
        steps.tap("tab-Tables")
        steps.tap("tableTile-T4")
        steps.tap("posCategory-Food")
        steps.tap("productTile-$id")
        // The charge shows 13.00, so the sale uses the edited price rather than the first one.
        steps.until { charge("RM13.00") }
    }

    @Test
    fun kitchenRoutingSendsTheHotKitchenToTheReceiptPrinterAndTheDrinksBarNowhere() {
        openTill()
        // The first station is routed to the receipt printer and the second to none, as the checks
        // below expect.
        steps.routeKitchens("c7000000-0000-4000-8000-000000000002-receipt", "c7000000-0000-4000-8000-000000000001-none")
        // The built-in printer's recorder keeps the jobs of the earlier tests in this JVM.
        val seen = builtInJobs().size
        steps.tap("tab-Tables")
        steps.tap("tableTile-T2")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000004")
        steps.tap("btnConfirmOptions")
        steps.tap("posCategory-Tea")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000003")
        steps.tap("btnConfirmOptions")
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        // Pays the exact amount in cash, so no tender key is needed.
        steps.tap("btnPayExact")
        steps.tap("btnPayPrint")
        steps.until { builtInJobs().drop(seen).any { it.contains("Hot Kitchen") } }
        val jobs = builtInJobs().drop(seen)
        // Together with the next check, which finds no job ahead of the built-in printer's part,
        // this shows the drinks chit printed nowhere.
        assertTrue(StandIns.printed(), jobs.any { it.contains("Table: T2") && it.contains("1x Nasi Lemak") } && jobs.none { it.contains("Drinks Bar") })
        assertTrue(StandIns.printed(), !StandIns.printed().substringBefore("built-in printer").contains("--- job"))
    }

    @Test
    fun anOnlineShopOrderIsOpenedFromTheOnlineTabAndAcceptedWithItsChit() {
        openTill()
        // The order request is posted straight to the backend, as a web-store customer's would be.
        StandIns.call(backend, "POST", "/api/fb/order-requests", """{"StoreId":"51000000-0000-4000-8000-000000000001",
            "CustomerName":"Siti Aminah","Channel":"WebStore","Method":"PickUp","PaymentMethod":"CashAtPickup","Items":[
            {"ProductId":"b1000000-0000-4000-8000-000000000005","LineId":"0e000000-0000-4000-8000-000000000001","ProductName":"Mee Goreng",
            "Quantity":2,"UnitPrice":7.5,"SubTotalAfterTax":15.0}]}""")
        steps.tap("tab-Online")
        // Given 30 seconds for the Online tab to pick up the order.
        steps.until(30_000) { steps.shown(hasText("A001  Siti")) }
        steps.tapNode(steps.tagged("liteOrderRow-"))
        steps.tap("liteOrderAccept")
        steps.until { backend.state.table("OrderRequest").single().path("Status").asText() == "Accepted" }
        // The chit for the two Mee Goreng prints on a printer listed before the built-in one.
        steps.until { StandIns.printed().substringBefore("built-in printer").contains("2x Mee Goreng") }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Roti Canai and Mee Goreng at [table], 9.50 paid with a 10; then a new sale. */
    private fun cashSaleAt(table: String) {
        steps.tap("tableTile-$table")
        steps.tap("posCategory-Food")
        // Roti Canai then Mee Goreng; 2.00 and 7.50 make the 9.50, and the 10.00 tender leaves
        // 0.50.
        steps.tap("productTile-b1000000-0000-4000-8000-000000000006")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000005")
        steps.payCash("tender-RM10.00")
        steps.newSale()
    }

    /** The till's first receipt, opened from the receipts tab. */
    private fun openTheReceipt() {
        steps.tap("tab-Receipts")
        steps.tapNode(steps.dayNumbered("", "-0726-0001-0001"))
    }

    /** Set up with the stand-in's setup link; Aisyah signs in and counts a float of 150. */
    private fun openTill() {
        steps.setUp(backend.baseUrl, "DNE736")
        steps.pin("111111")
        // Keys 1, 5 and 0 enter the float of 150 that the close-till test counts against.
        keypad("1", "5", "0")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("tablesFloor")) }
    }

    /**
     * Takes everything after the built-in printer's label and splits it into jobs; the first piece
     * comes before any job marker and is dropped.
     */
    private fun builtInJobs() = StandIns.printed().substringAfter("built-in printer").split("--- job").drop(1)

    /** The charge button of the open order shows [amount]. */
    private fun charge(amount: String): Boolean = merged(hasTestTag("btnChargeAction") and hasText(amount, substring = true))

    /**
     * Queries the merged tree, so a tile's tag and the text inside it match as one node.
     */
    private fun merged(matcher: SemanticsMatcher): Boolean = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each digit taps its num- key, in order.
     */
    private fun keypad(vararg digits: String) = digits.forEach { steps.tap("num-$it") }
}
