package com.garnevel.coffee

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.coffee.lite.MainActivity
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
 * The coffee app's jobs from its launcher activity, against the backend and printer stand-ins:
 * set up with a setup link, cashier PIN and the till's float, a cash sale printed (receipt and
 * kitchen chits) and drained, a dish added on the menu that sells, the till closed with a counted
 * shortfall, and a line refunded.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = CoffeeApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
/**
 * The two shadows make WorkManager and Credential Manager usable under Robolectric, and tests
 * marked WIDE replace the phone-sized qualifiers with a counter-top screen.
 */
class CoffeeJobsTest {
    // Started before the activity rule: the printers are bound and the link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    /**
     * The rule launches MainActivity when a test starts, which happens after the field
     * initialisers above have run.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The lambda reads compose.activity again each time it runs, so the helpers still reach the
     * activity after it is recreated, as in the language test.
     */
    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        // The backend is stopped before the container is cleared, so the container's coroutines
        // can no longer reach a live server once its scope is cancelled.
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = CoffeeLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(CoffeeLiteMode) as? AppContainer)?.scope?.cancel()
        // Cancelling the held container's scope stops its coroutines, and nulling the field makes
        // the next test's application build a fresh container instead of reusing this one.
        held.set(CoffeeLiteMode, null)
    }

    @Test
    fun aSetupLinkWithAWrongCodeIsRefusedAndTheRightOneProvisions() {
        steps.type("provisionUrl", "${backend.baseUrl}/setup?code=CAF999")
        steps.tap("btnConnect")
        // The refusal must be shown before setUp runs, so the same screen is reused for the good
        // code.
        steps.until { steps.shown(hasText("This setup code is not valid or has already been used.")) }
        setUp()
        assertTrue(backend.state.setupCodes.getValue("CAF347").used)
        assertTrue(steps.shown(hasText("Demo Kopitiam Bangsar")))
    }

    @Test
    fun aWrongPinIsRefusedAndTheCashierOpensTheTill() {
        setUp()
        // 121212 matches no cashier; 111111 below is Aisyah's PIN, which the assertion at the end
        // confirms by name.
        steps.pin("121212")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        assertTrue(steps.shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun aCashSaleIsPrintedAndDrained() {
        // The counter's clock is on another day than the store's: the receipt takes the store's.
        steps.onAnotherDayThanTheStore { sell() }
        // The sale is 8.00 paid with a 10.00 tender, so RM2.00 is the change shown.
        assertTrue(steps.shown(hasText("RM2.00")))
        // The receipt and the kitchen chits are separate jobs, so the test waits for both a
        // station name and the change line.
        steps.until { StandIns.printed().contains("Hot Kitchen") && StandIns.printed().contains("Change:") }
        steps.assertPrintedOnTheStoresDay()
        val receipt = StandIns.printed()
        // The change line is matched with its exact padding, so a change to the receipt's column
        // width breaks this check.
        assertTrue(receipt, receipt.contains("1x Kopi (Iced)") && receipt.contains("Change:                   2.00"))
        // The kitchen chits go to the stations' printer by the dishes' kitchen types.
        val chits = receipt.split("--- job")
        assertTrue(receipt, chits.any { it.contains("Drinks Bar") && it.contains("Kopi") })
        assertTrue(receipt, chits.any { it.contains("Hot Kitchen") && it.contains("1x Fried Chicken") })
        steps.until { backend.state.syncedRows("Ticket").isNotEmpty() }
        // One ticket with a Total of 8.00: the iced kopi with its extra shot at 4.00 plus the
        // fried chicken at 4.00.
        assertEquals("8.00", backend.state.syncedRows("Ticket").single().path("Total").asText())
        // Two line items: the kopi with its add-on counts as one line and the chicken as the
        // other.
        assertEquals(2, backend.state.syncedRows("LineItem").size)
    }

    @Test
    fun aDishAddedOnTheMenuSells() {
        openTill()
        steps.addDish("Kaya Toast", "3.20", "Food")
        steps.tap("addDone")
        // The waiting check is the menu's all-items count, which must already include the new
        // dish.
        steps.until { steps.shown(hasText("All: 16")) }
        assertTrue(backend.state.table("Product").any { it.path("Name").asText() == "Kaya Toast" })
        steps.tap("tab-Sale")
        steps.type("posSearch", "Kaya")
        steps.tapNode(hasText("Kaya Toast"))
        steps.until {
            // The charge button shows RM3.20, the price the dish was added with.
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM3.20", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theTillClosesWithACountedShortfall() {
        openTill()
        steps.openCloseTill()
        // Counting 95 against the expected cash shows -RM5.00, so the expected cash is 100.00.
        steps.closeTillCounting(hasTestTag("expectedCashSummary"), "95", counted = hasText("-RM5.00") and hasTestTag("tillShortOver"))
        steps.until { steps.shown(hasTestTag("tillClosedSummary")) }
        // The summary is taken before Done is tapped, while the till's close job is the latest
        // output.
        val summary = StandIns.printed()
        steps.tap("btnCloseDone")
        // Once the till is closed, the app goes back to the PIN pad.
        steps.until { steps.shown(hasTestTag("pin-1")) }
        assertTrue(summary, summary.contains("95.00"))
        // This waits for a synced till row whose Status is anything other than 1.
        steps.until { backend.state.syncedRows("SalesTill").any { it.path("Status").asInt() != 1 } }
    }

    @Test
    fun aLineOfAReceiptIsRefunded() {
        sell()
        steps.newSale()
        steps.tap("tab-Receipts")
        // The receipt is matched on its number suffix only; the day part comes from the steps
        // helper.
        steps.tapNode(steps.dayNumbered("", "-8821-0001-0001", substring = true))
        steps.tap("btnRefund")
        // The kopi stays sold; the fried chicken goes back.
        steps.tapNode(steps.tagged("btnRefundDec-"))
        steps.tap("refundReasonPill-wrong")
        // RM4.00 is the fried chicken's price, since only that line is refunded.
        steps.until { steps.shown(hasText("RM4.00") and hasTestTag("refundTotal")) }
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("btnRefundDone")) }
        steps.until { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
        // single() fails if the refund synced more than one returned receipt.
        val returned = backend.state.syncedRows("ReturnedReceipt").single()
        assertEquals("Fried Chicken", returned.path("ReturnedItems").single().path("Description").asText())
        assertEquals("4.00", returned.path("RefundPayments").single().path("Amount").asText())
    }

    @Test
    fun aScannedTicketIsParkedAndRecalledAsTakeaway() {
        openTill()
        steps.tap("posCategory-Food")
        steps.tap(tile("05"))
        steps.tap("posCategory-Groceries")
        steps.tap(tile("0b"))
        steps.scan("9556001000019")
        // The three lines, two tapped and one scanned, total RM12.80.
        steps.until { charge("RM12.80") }
        steps.tap("serviceModeTakeaway")
        steps.tap("btnSaveTicket")
        // Saving empties the current ticket to RM0.00 and adds one entry to the saved list.
        steps.until { charge("RM0.00") && steps.shown(hasText("Saved tickets (1)")) }
        steps.tap("btnSavedTickets")
        steps.tapNode(steps.tagged("savedTicket-"))
        steps.until { charge("RM12.80") }
        // The recalled ticket keeps its takeaway service mode, not only its lines.
        assertTrue(steps.shown(hasTestTag("serviceModeTakeaway") and isSelected()))
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        steps.tap("btnPayExact")
        steps.tap("btnPayPrint")
        // The printed receipt carries the takeaway mark chosen before the ticket was saved.
        steps.until { StandIns.printed().contains("TAKE AWAY") }
        val receipt = StandIns.printed()
        assertTrue(receipt, receipt.contains("1x Mineral Water 500ml") && receipt.contains("1x Potato Chips 60g"))
    }

    @Test
    fun aReceiptIsCountedInTheTakingsAndReprinted() {
        sell()
        steps.newSale()
        steps.tap("tab-Receipts")
        // The takings count must include this receipt before it is opened.
        steps.until { steps.shown(hasTestTag("tillTakingsCount") and hasText("1", substring = true)) }
        steps.tapNode(steps.dayNumbered("", "-8821-0001-0001", substring = true))
        // The job count is taken before the reprint, so the wait below only passes on a new job.
        val before = StandIns.printed().split("--- job").size
        steps.tap("btnReprint")
        steps.until { steps.shown(hasText("Sent to printer")) && StandIns.printed().split("--- job").size > before }
    }

    @Test
    fun aLockedTillIsTakenOverByAnotherCashierAndResumed() {
        openTill()
        // Tile 08 is the fried chicken, so the till is locked with a line on the ticket.
        steps.tap(tile("08"))
        steps.tap("btnPosMore")
        steps.tapNode(hasText("Lock till"))
        steps.tap("btnLockTill")
        // Ben Tan, with PIN 222222, takes over and confirms his own float.
        steps.pin("222222")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) && steps.shown(hasText("Ben Tan")) }
        steps.tap("btnPosMore")
        steps.tapNode(hasText("Lock till"))
        steps.tap("btnLockTill")
        // Aisyah's PIN reopens the sale grid without a float step, resuming her session.
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("posGrid")) && steps.shown(hasText("Aisyah Rahman")) }
    }

    @Test
    @Config(qualifiers = WIDE)
    fun aDishEditedWithAVariantAndAnAddOnSellsWithThem() {
        openTill()
        steps.addDish("Iced Latte", "9.50", "Coffee")
        steps.tap("addDone")
        steps.until { backend.state.table("Product").any { it.path("Name").asText() == "Iced Latte" } }
        // The new dish's id is read from the backend, because the row, tile and label tags are
        // built from it.
        val id = backend.state.table("Product").first { it.path("Name").asText() == "Iced Latte" }.path("ProductId").asText()
        steps.type("itemsSearch", "Iced")
        steps.tap("itemRow-$id")
        steps.type("editPrice", "10.00")
        // A photo and a daily count go with the same Save.
        steps.pickPhoto("editChoosePhoto", steps.qrPng("Iced Latte"))
        steps.type("editDailyCount", "20")
        // Its category is renamed for every dish in it; a blank name is refused first.
        steps.tap("editCategoryRename")
        steps.type("editCategoryNewName", " ")
        steps.tap("editCategoryRenameSave")
        steps.until { steps.shown(hasTestTag("editCategoryRenameError")) }
        steps.type("editCategoryNewName", "Kopi & Teh")
        steps.tap("editCategoryRenameSave")
        steps.until { !steps.shown(hasTestTag("editCategoryNewName")) }
        // Latte, another dish in the same category, shows the new name, so the rename reached more
        // than the edited dish.
        assertEquals("Kopi & Teh", backend.state.table("Product").first { it.path("Name").asText() == "Latte" }.path("Category").asText())
        steps.tap("editChoices")
        steps.tap("choiceAddGroup")
        steps.type("choiceGroupName-0", "Size")
        steps.type("choiceOptionName-0-0", "Regular")
        steps.tap("choiceAddOption-0")
        steps.type("choiceOptionName-0-1", "Large")
        steps.type("choiceOptionPrice-0-1", "1.50")
        steps.tap("choiceAddAddOn")
        steps.type("choiceGroupName-1", "Extras")
        steps.type("choiceOptionName-1-0", "Oat milk")
        steps.type("choiceOptionPrice-1-0", "2.00")
        steps.tap("choicesDone")
        steps.tap("editSave")
        steps.until { steps.shown(hasTestTag("btnItemsAdd")) }
        assertEquals("10.00", backend.state.table("Product").first { it.path("ProductId").asText() == id }.path("Selling").decimalValue().setScale(2).toPlainString())
        // A non-blank ImageStoreId shows the chosen photo was uploaded with the same Save.
        assertTrue(backend.state.table("Product").first { it.path("ProductId").asText() == id }.path("ImageStoreId").asText().isNotBlank())
        steps.type("itemsSearch", "Iced")
        // The item's itemLeft tag must appear in the list before the test moves to the Sale tab.
        steps.until { steps.shown(hasTestTag("itemLeft-$id")) }
        steps.tap("tab-Sale")
        // The sale screen's category chip carries the new name.
        steps.until { steps.shown(hasTestTag("posCategory-Kopi & Teh")) }
        steps.type("posSearch", "Iced")
        steps.tap("productTile-$id")
        // Options are picked by their visible text, since their tags hold ids the test does not
        // know.
        steps.tapNode(steps.tagged("addon-") and hasAnyDescendant(hasText("Large", substring = true)))
        steps.tapNode(steps.tagged("addon-") and hasAnyDescendant(hasText("Oat milk", substring = true)))
        confirmOptions()
        // 10.00 for the dish plus 1.50 for Large plus 2.00 for oat milk makes RM13.50.
        steps.until { charge("RM13.50") }
    }

    @Test
    fun aSharedChoiceGroupIsOfferedOnItsDishesUntilTakenOffOneAndRemoved() {
        openTill()
        steps.tap("tab-Menu")
        steps.tap("btnSharedChoices")
        steps.tap("lscTemplate_Size")
        steps.tap("lscSave")
        steps.tap("lscDone")
        // The counter fetches the dishes the group went on.
        steps.settle(2_500)
        steps.tap("tab-Sale")
        steps.tap(tile("05"))
        // The Large option of the Size template is offered on Mee Goreng once the shared group is
        // saved.
        steps.tap("addon-T-SIZE-LARGE")
        confirmOptions()
        // RM7.50 is Mee Goreng with the Large surcharge.
        steps.until { charge("RM7.50") }
        // Taken off Mee Goreng in its editor, then removed for every dish.
        steps.tap("tab-Menu")
        steps.type("itemsSearch", "Mee")
        steps.tap("itemRow-b1000000-0000-4000-8000-000000000005")
        steps.tap("editChoices")
        steps.tapNode(hasText("Choices shared detach"))
        steps.tap("choicesDone")
        steps.tap("editSave")
        steps.until { steps.shown(hasTestTag("btnItemsAdd")) }
        // Ids here end in "0000000000" plus the two characters passed in; a dish counts as shared
        // when any of its add-on groups has a SharedGroupId.
        fun sharedOn(n: String) = backend.state.table("Product").first { it.path("ProductId").asText().endsWith("0000000000$n") }
            .path("AddOnGroups").any { it.hasNonNull("SharedGroupId") }
        // Detaching on Mee Goreng (05) must leave the group on Roti Canai (06).
        steps.until { !sharedOn("05") && sharedOn("06") }
        steps.tap("btnSharedChoices")
        steps.tap("lscGroup_T size")
        steps.tap("lscRemoveGroup")
        steps.tap("lscRemoveYes")
        steps.until { !sharedOn("06") }
        steps.settle(2_500)
        steps.tap("tab-Sale")
        steps.type("posSearch", "Roti")
        steps.tap(tile("06"))
        // The Mee Goreng at 7.50 is still on the ticket, so adding a roti at 2.00 with no size
        // surcharge gives RM9.50.
        steps.until { charge("RM9.50") }
    }

    @Test
    fun anAppOrderAppearsInTheOrdersHubAndIsAccepted() {
        openTill()
        // Placed as the online shop posts it: lines named by ProductName.
        val order = """{"StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Mei Ling","Channel":"WebStore",
            "Method":"PickUp","PaymentMethod":"CashAtPickup","Lines":[{"ProductId":"b1000000-0000-4000-8000-000000000008",
            "LineId":"0e000000-0000-4000-8000-000000000001","ProductName":"Fried Chicken","Quantity":2,"UnitPrice":4.0,"SubTotalAfterTax":8.0}]}"""
        OkHttpClient().newCall(
            Request.Builder().url("${backend.baseUrl}/api/fb/order-requests").post(order.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { assertEquals(201, it.code) }
        val placed = backend.state.table("OrderRequest").single()
        // The printer stand-in keeps the jobs of the tests before this one.
        val jobsBefore = StandIns.printed().split("--- job").size
        // The banner depends on the app noticing the new order, so this wait gets a 30-second
        // limit instead of the default.
        steps.until(30_000) { steps.shown(hasTestTag("liteOrderBanner")) }
        steps.tap("liteOrderBanner")
        // The line must appear inside the card tagged with this order's id, so a line from another
        // order cannot satisfy the wait.
        steps.until { steps.shown(hasText("2 x Fried Chicken") and hasAnyAncestor(hasTestTag("liteOrder-${placed.path("OrderRequestId").asText()}"))) }
        steps.tap("liteOrderAccept")
        steps.until { placed.path("Status").asText() == "Accepted" }
        // Its own chit: printed after the accept, under its order number, with its line.
        steps.until {
            // Jobs printed before the order arrived are dropped, so only a chit printed after the
            // accept can pass.
            StandIns.printed().split("--- job").drop(jobsBefore)
                .any { it.contains("Queue No: ${placed.path("OrderNo").asText()}") && it.contains("2x Fried Chicken") }
        }
        // Cooked, paid at pick-up and handed over, it is listed on the Receipts tab.
        steps.tap("liteOrderFoodReady")
        steps.tap("liteOrderComplete")
        steps.until { placed.path("Status").asText() == "Completed" }
        steps.tap("liteOrderClose")
        steps.tap("tab-Receipts")
        // Two fried chicken at 4.00 each give the listed RM8.00.
        steps.until { steps.shown(hasTestTag("appOrderReceipt-${placed.path("OrderNo").asText()}") and hasAnyDescendant(hasText("RM8.00"))) }
        // A delivery-app order with a line the kitchen can't make goes back to the customer, who takes the rest.
        val id = "0c000000-0000-4000-8000-000000000002"
        // The second order has a fixed OrderRequestId, so its card tag is known before the app
        // shows it.
        StandIns.call(
            backend, "POST", "/api/fb/order-requests",
            """{"OrderRequestId":"$id","StoreId":"51000000-0000-4000-8000-000000000001","CustomerName":"Mei Ling","Channel":"KhaiDelivery",
            "Method":"PickUp","Lines":[{"ProductId":"b1000000-0000-4000-8000-000000000008","LineId":"0e000000-0000-4000-8000-000000000002",
            "ProductName":"Fried Chicken","Quantity":2,"UnitPrice":4.0},{"ProductId":"b1000000-0000-4000-8000-000000000003",
            "LineId":"0e000000-0000-4000-8000-000000000003","ProductName":"Teh Tarik","Quantity":1,"UnitPrice":3.0}]}""",
        )
        steps.tap("tab-Sale")
        steps.until(30_000) { steps.shown(hasTestTag("liteOrderBanner")) }
        steps.tap("liteOrderBanner")
        steps.until { steps.shown(hasTestTag("liteOrder-$id")) }
        // One line is marked as unavailable before accepting, so the accept proposes a change
        // instead of a plain accept.
        steps.tap("liteLineCant-1")
        steps.tap("liteOrderAccept")
        // The second order is taken as the last row of the table.
        val second = backend.state.table("OrderRequest").last()
        steps.until { second.path("Changes").path("Status").asText() == "Waiting" }
        // This call stands for the customer agreeing to the change, after which cooking should
        // start.
        StandIns.call(backend, "POST", "/api/public/order-requests/$id/changes/accept", "")
        steps.until(30_000) { steps.shown(hasText("Stage cooking") and hasAnyAncestor(hasTestTag("liteOrder-$id"))) }
    }

    @Test
    fun settingsPrintZoomSyncServerAndReset() {
        sell()
        steps.newSale()
        steps.tap("tab-Settings")
        steps.tap("settingsPrinter")
        // The job count is taken before the test print, so the wait needs a new job.
        val jobs = StandIns.printed().split("--- job").size
        steps.tap("btnTestPrint")
        steps.until { StandIns.printed().split("--- job").size > jobs }
        // Back leaves the printer screen, so the Display row can be tapped on the settings list.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        steps.tap("settingsDisplay")
        steps.tap("btnZoomIn")
        // One tap on zoom-in must leave the label at 115%.
        steps.until { steps.shown(hasTestTag("zoomLabel") and hasText("115%")) }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        steps.tap("btnSyncNow")
        // Sync now must show its message and leave the earlier sale's ticket on the backend.
        steps.until { steps.shown(hasTestTag("settingsSyncMessage")) && backend.state.syncedRows("Ticket").isNotEmpty() }
        steps.tap("settingsTechnician")
        // A string that is not a URL is refused before the real server address is saved again.
        steps.type("settingsServerUrl", "not a url")
        steps.tap("btnServerSave")
        steps.until { steps.shown(hasText("Server invalid")) }
        steps.type("settingsServerUrl", backend.baseUrl)
        steps.tap("btnServerSave")
        steps.until { steps.shown(hasText("Server saved")) }
        // Reset: hold the bar until it fills, and the device is back at setup.
        steps.tap("btnResetDevice")
        // The press goes down but is never released, so the button stays held while the clock
        // moves.
        compose.onNode(hasTestTag("btnHoldToReset"), useUnmergedTree = true).performTouchInput { down(center) }
        // The main clock is moved forward 3.5 seconds so the hold can complete under the paused
        // test clock.
        compose.mainClock.advanceTimeBy(3_500)
        // Completing the reset brings the device back to the setup screen.
        steps.until { steps.shown(hasTestTag("provisionUrl")) }
    }

    @Test
    fun aVariantAnAddOnAndADiscountedLineAreCharged() {
        openTill()
        // Tile 01 is the kopi; the iced variant and extra shot make it 4.00.
        steps.tap(tile("01"))
        steps.tap("variance-opt-KOPI-ICED")
        steps.tap("addon-EXTRA-SHOT")
        steps.tap("btnConfirmOptions")
        steps.tap("posCategory-Food")
        steps.tap(tile("06"))
        // Three roti canai at 10% off: 5.40, with the iced kopi and its extra shot 9.40.
        modifyLine("Roti Canai")
        steps.tap("btnItemQtyInc")
        steps.tap("btnItemQtyInc")
        steps.tap("btnDiscountPercent")
        steps.type("itemDiscount", "10")
        steps.tap("btnItemSave")
        // 3 roti at 2.00 is 6.00, less 10% is 5.40, plus the kopi's 4.00 makes RM9.40.
        steps.until { charge("RM9.40") }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        steps.tap("btnPayExact")
        steps.tap("btnPayPrint")
        steps.until { StandIns.printed().contains("Roti Canai") && StandIns.printed().contains("9.40") }
        val receipt = StandIns.printed()
        assertTrue(receipt, receipt.contains("1x Kopi (Iced)") && receipt.contains("3x Roti Canai"))
    }

    @Test
    @Config(qualifiers = WIDE)
    fun aPaymentIsChangedOnceASupervisorGivesHisPin() {
        // The back office's cashier waiver is off, so the change asks for a supervisor's PIN.
        backend.state.table("Setting").first { it.path("Key").asText() == "pos.change-payment.allow-cashier" }.put("Value", "false")
        sell()
        steps.newSale()
        steps.tap("tab-Receipts")
        steps.tapNode(steps.dayNumbered("", "-8821-0001-0001", substring = true))
        steps.tap("btnChangePayment")
        // The cashier's own PIN is no supervisor's.
        steps.type("changePaymentPinField", "111111")
        steps.tap("btnChangePaymentPinOk")
        steps.until { steps.shown(hasText("Change payment PIN invalid")) }
        // 999999 is accepted as a supervisor's PIN, so the payment type can be changed.
        steps.type("changePaymentPinField", "999999")
        steps.tap("btnChangePaymentPinOk")
        steps.tap("changePaymentType-CARD")
        steps.type("changePaymentReason", "Paid by card")
        steps.tap("btnChangePaymentConfirm")
        steps.tap("btnChangePaymentOk")
        // Both checks are needed: the card channel appears and the cash channel disappears.
        steps.until { steps.shown(hasText("Payment channel card")) && !steps.shown(hasText("Payment channel cash")) }
    }

    @Test
    @Config(qualifiers = WIDE)
    fun theAppComesBackInMalayWhenTheLanguageIsSwitched() {
        openTill()
        // The current activity is kept so the wait below can see that switching language recreated
        // it.
        val before = compose.activity
        steps.tap("tab-Settings")
        steps.tap("settingsLanguage")
        steps.tap("lang-ms")
        steps.until { compose.activity !== before && steps.shown(hasTestTag("settingsLanguageCurrent") and hasText("Bahasa Melayu", substring = true)) }
        // The recreated activity's configuration holds the Malay locale first.
        assertEquals("ms", compose.activity.resources.configuration.locales[0].language)
    }

    @Test
    @Config(qualifiers = WIDE)
    fun theShopMovesToTheCountryOfItsPinWithTheOwnersPin() {
        openTill()
        // The owner put the shop's pin in Bangkok on the back office's map.
        StandIns.call(backend, "PUT", "/api/lite/shop-location", """{"Latitude":13.7563,"Longitude":100.5018,"AddressLine":"88 Sukhumvit Soi 11"}""")
        steps.tap("tab-Settings")
        steps.tap("settingsCountryRow")
        steps.tap("btnCountryMove")
        fun confirmWith(pin: String) {
            // The PIN is typed into the first text field on screen, because the dialog's field is
            // not found by a tag here.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(pin)
            steps.tapNode(hasText("Country confirm"))
        }
        // The cashier's PIN is not the owner's.
        confirmWith("111111")
        steps.until { steps.shown(hasText("Country wrong PIN")) }
        // 123456 is the owner's PIN; with it the move completes and the organization's country
        // changes.
        confirmWith("123456")
        steps.until { steps.shown(hasText("Country done")) && steps.shown(hasText("Country name Thai")) }
        // The backend's organization row holds the country code TH after the move.
        assertEquals("TH", backend.state.organization.path("country").asText())
    }

    @Test
    fun kitchenRoutingSendsTheHotKitchenToTheReceiptPrinterAndDropsTheBar() {
        openTill()
        // One kitchen station is routed to the receipt printer and the other to none, through the
        // Menu screen's routing.
        steps.routeKitchens("c7000000-0000-4000-8000-000000000002-receipt", "c7000000-0000-4000-8000-000000000001-none")
        steps.tap("tab-Sale")
        // The built-in printer's stand-in keeps the jobs of the tests before this one.
        fun chits(station: String) = StandIns.printed().split("--- job").count { it.contains(station) }
        // Counts are taken before the sale, so the checks below compare changes, not totals.
        val (hot, bar) = chits("Hot Kitchen") to chits("Drinks Bar")
        // The sale holds one fried chicken for the hot kitchen and one kopi for the bar.
        sellKopiAndChicken()
        steps.until { chits("Hot Kitchen") > hot }
        // The newest hot-kitchen job must hold the fried chicken line.
        assertTrue(StandIns.printed().split("--- job").last { it.contains("Hot Kitchen") }.contains("1x Fried Chicken"))
        // The bar count is unchanged, since that station's chits go nowhere.
        assertEquals(bar, chits("Drinks Bar"))
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, through the setup screen, to the PIN pad. */
    private fun setUp() {
        steps.setUp(backend.baseUrl, "CAF347")
        // The PIN pad's first key shows that setup has finished.
        steps.until { steps.shown(hasTestTag("pin-1")) }
    }

    /** Aisyah signs in, keeps the float and answers the move invite later. */
    private fun openTill() {
        setUp()
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        // The move invite does not always appear, so "later" is tapped only when it is shown.
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
    }

    /** An iced kopi with an extra shot and a fried chicken, paid with a ten. */
    private fun sell() {
        openTill()
        sellKopiAndChicken()
    }

    /**
     * The kopi is confirmed with its options before the chicken is added; RM8.00 on the charge
     * button confirms both lines before paying.
     */
    private fun sellKopiAndChicken() {
        steps.tap("productTile-b1000000-0000-4000-8000-000000000001")
        steps.tap("variance-opt-KOPI-ICED")
        steps.tap("addon-EXTRA-SHOT")
        steps.tap("btnConfirmOptions")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000008")
        steps.until {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM8.00", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // Paid with the RM10.00 tender, leaving 2.00 change on the receipt.
        steps.payCash("tender-RM10.00")
    }

    /** Confirms the options sheet, unless the last choice's tap already landed on its add button. */
    private fun confirmOptions() {
        // Tapping when the button is gone would fail, so the check goes first.
        if (steps.shown(hasTestTag("btnConfirmOptions"))) steps.tap("btnConfirmOptions")
    }

    /**
     * The WIDE qualifiers replace the class's phone-sized screen for tests that name them.
     */
    private companion object {
        /**
         * A counter-top screen: on the phone-sized one the PIN dialog's text field keeps
         * re-measuring, and the recreated activity never idled either, under the test clock.
         */
        const val WIDE = "w1280dp-h800dp-land-mdpi"
    }

    /**
     * tile("05") gives "productTile-b1000000-0000-4000-8000-000000000005"; n must be two
     * characters to fill the id.
     */
    private fun tile(n: String) = "productTile-b1000000-0000-4000-8000-0000000000$n"

    /**
     * The match is by substring, so "RM8.00" also matches a button label that carries more text.
     */
    private fun charge(total: String) =
        compose.onAllNodes(hasTestTag("btnChargeAction") and hasText(total, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the ticket and the quantity/discount editor of its [name] line. */
    private fun modifyLine(name: String) {
        // The ticket must be open before a cart line can be tapped, and the line is picked by the
        // text it shows.
        steps.tap("btnOpenTicket")
        steps.tapNode(steps.tagged("cartLine-") and hasAnyDescendant(hasText(name)))
    }
}
