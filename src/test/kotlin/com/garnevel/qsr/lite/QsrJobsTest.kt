/*
 * Drives the qsr counter app end to end under Robolectric: each test taps, types and waits on
 * Compose test tags, then checks what the app stored in its container, what the backend started
 * for the test received, and what text reached the printer. The private helpers at the bottom
 * carry every step: tap and type wait for a tag to appear, act on its first node and then let time
 * pass, while settleUntil polls a condition with real sleeps and looper idling so both the app's
 * HTTP calls and its main thread move on. Most tests begin with signIn, which runs setUp first;
 * the sign-up tests start from the welcome screen instead. tearDown stops the backend and drops
 * the process-wide container so the next test builds a new one.
 */
package com.garnevel.qsr.lite

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.garnevel.core.model.TicketStatus
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
import stubs.backend.BackendStandIn

/**
 * The qsr app's jobs from its launcher activity, against the backend and printer stand-ins: set up
 * with the setup code from the sign-up welcome (or start a sign-up), PIN sign-in and opening the
 * till, selling with categories, search, scans, options and line changes, charging in cash or by
 * card (sale, outbox, drain, order chit and receipt on the built-in printer), holding an order in
 * the queue, cash in and out, receipts, refunds, the shift figures and locking the till, the menu
 * (its reading credit's top-up link), the settings and the online screens.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = QsrLiteApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    // The counter's landscape screen, as AppShell runs it.
    qualifiers = "w1280dp-h800dp-land-mdpi",
)
/**
 * With the looper paused, nothing posted to the main thread runs until settle idles it, which is
 * why every helper settles after it acts.
 */
class QsrJobsTest {
    // Started before the activity rule: the printers are bound and the app can be pointed at it from its first screen.
    private val backend = StandIns.startBackend() as BackendStandIn

    /**
     * The rule launches MainActivity before each test; compose.activity is that first activity,
     * which the sign-up test finishes and replaces.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The activity lambda is read each time a step needs the activity, so steps act on the rule's
     * current one; the sign-up test builds its own steps for the reopened activity.
     */
    private val steps = JobSteps(compose) { compose.activity }

    /** The counter opened again after its server URL changed. */
    private var reopened: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // Null unless the sign-up test opened the counter again.
        reopened?.close()
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = QsrLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(QsrLiteMode) as? com.garnevel.qsr.lite.di.AppContainer)?.scope?.cancel()
        held.set(QsrLiteMode, null)
    }

    @Test
    fun setUpWithACodeThenAWrongPinIsRefusedAndARightOneOpensTheTill() {
        setUp()
        // Provisioning consumes the setup code: the backend marks it used once the counter is set
        // up.
        assertTrue(backend.state.setupCodes.getValue("FRY463").used)
        // A PIN that matches no cashier is refused and the PIN pad stays, so the right PIN can be
        // entered next.
        pin("123123")
        settleUntil { shown(hasText("Invalid PIN")) }
        pin("111111")
        settleUntil { shown(hasTestTag("btnConfirmFloat")) }
        // The float has to be confirmed before the sale grid appears.
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        assertTrue(shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun aSaleWithOptionsIsChargedInCashRecordedAndDrained() {
        signIn()
        // Trace of the total: the nasi lemak with an egg is 9.70 (the cart test's 11.50 less its
        // 1.80 water), the quantity step makes two, 19.40, and one fried chicken at 4.00 brings it
        // to 23.40.
        tap("posCategory-Food")
        tap(NASI_LEMAK)
        tap("addon-EGG")
        tap("btnOptionQtyInc")
        tap("btnConfirmOptions")
        // Back under All so the search below is not limited to the Food category chosen above.
        tap("posCategory-All")
        type("posSearch", "Fried")
        tap(FRIED_CHICKEN)
        settleUntil { shown(hasText("RM23.40", substring = true)) }
        tap("btnChargeAction")
        // tenderMethod-1 is the cash tender in these tests; the card test uses tenderMethod-0.
        tap("tenderMethod-1")
        tap("btnPayExact")
        tap("btnPayPrint")
        settleUntil { shown(hasTestTag("btnSalePrint")) }
        // Printing does not finish with the tap, so the printer's text is polled until the total
        // appears in it.
        settleUntil { StandIns.printed().contains("23.40") }
        val container = QsrLiteMode.container(compose.activity)
        // single() fails the test if the sale was recorded more than once or not at all.
        val sale = container.salesStore.recentReceipts().single()
        // setScale(2) without a rounding mode throws if the total needs more than two decimals, so
        // this also checks the scale.
        assertEquals("23.40", sale.total.setScale(2).toPlainString())
        val ticket = container.salesStore.ticket(sale.ticketId)!!
        assertEquals(TicketStatus.Completed, ticket.status)
        // The call number carries the queue's prefix, Q on this counter.
        assertTrue(ticket.callNo!!.startsWith("Q"))
        // Sends the outbox straight away rather than through WorkManager; afterwards no message
        // may be left pending.
        runBlocking { container.sendQueuedNow() }
        assertEquals(0L, runBlocking { container.outbox.pendingCount() })
    }

    @Test
    fun aHeldOrderWaitsInTheQueueAndIsCalledOff() {
        signIn()
        tap(FRIED_CHICKEN)
        tap(FRIED_CHICKEN)
        // Two fried chickens at 4.00 each.
        settleUntil { shown(hasText("RM8.00", substring = true)) }
        tap("btnQueueSave")
        // Holding the order empties the cart, so the total shown goes back to RM0.00.
        settleUntil { shown(hasText("RM0.00", substring = true)) }
        tap("btnQueue")
        settleUntil { shown(hasTestTag("queueList")) }
        // The call number is read from the queue store, not from the screen, because the queue
        // row's tags are built from it.
        val number = QsrLiteMode.container(compose.activity).queueOrders
            .pending(QsrLiteMode.container(compose.activity).currentTill.storeId).single().callNo!!
        assertTrue(shown(hasTestTag("queue-$number")))
        // The row's overflow menu, then its cancel item, then the confirmation.
        tap("more-$number")
        tap("menu-cancel-$number")
        tap("btnQueueCancelYes")
        settleUntil { shown(hasTestTag("queueAllDone")) }
        val container = QsrLiteMode.container(compose.activity)
        assertTrue(container.queueOrders.pending(container.currentTill.storeId).isEmpty())
    }

    @Test
    fun aNewShopSignUpAsksForAWholePhoneNumberBeforeACode() {
        tap("signupStart")
        tap("shopType-burger")
        tap("signupTypesContinue")
        // A four-digit number is refused before any code goes out: the error shows and the send
        // button stays on screen.
        type("signupPhone", "0123")
        tap("signupSendCode")
        settleUntil { shown(hasTestTag("signupError")) }
        assertTrue(shown(hasTestTag("signupSendCode")))
    }

    @Test
    fun aNewBurgerShopSignsUpGoesLiveAndItsOwnersPinOpensTheTill() {
        tap("signupHaveCode")
        tap("signupHaveCode")
        // The server URL is set from the settings reached from the setup screen, pointing the app
        // at the test's backend.
        tap("settingsLink")
        tap("settingsTechnician")
        type("settingsServerUrl", backend.baseUrl)
        tap("btnServerSave")
        // Lets the save run on the main looper before the activity is finished.
        settle(300)
        // The sign-up reads the server URL when it starts: the counter is opened again.
        compose.activity.finish()
        // Kept in reopened so that tearDown closes it.
        reopened = ActivityScenario.launch(MainActivity::class.java)
        // This local steps shadows the field, so the file and photo pickers below act on the
        // reopened activity.
        val steps = JobSteps(compose) { var a: MainActivity? = null; reopened!!.onActivity { a = it }; a!! }
        tap("signupStart")
        tap("shopType-burger")
        tap("signupTypesContinue")
        type("signupPhone", "0123456789")
        tap("signupSendCode")
        // The code is taken from the backend's record of sent codes, read inside a lock on its
        // state like the other backend reads here.
        settleUntil { synchronized(backend.state) { backend.sentCodes.isNotEmpty() } }
        // The last code sent is the one typed.
        type("signupCode", synchronized(backend.state) { backend.sentCodes.values.last().code })
        tap("signupVerify")
        // The agree button is enabled once the terms have loaded.
        settleUntil { shown(hasTestTag("eula_agree") and isEnabled()) }
        tap("eula_agree")
        type("signupShopName", "Burger Bro")
        tap("signupMyLocation")
        tap("signupCountryYes")
        type("signupAddress", "5 Jalan Telawi")
        tap("signupShopContinue")
        tap("signupLogoMake")
        tap("signupLogoContinue")
        tap("signupServeContinue")
        type("signupOwnerName", "Hafiz")
        "482915".forEach { tap("signupPinKey$it") }
        tap("signupCreateShop")
        // The menu read from a price list on the new shop's welcome credit (RM 1.00, a read RM 0.50);
        // a photo with no menu on it reads nothing, and the read after it finds the credit used up.
        val back = { reopened!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle(200) }
        tap("signupMenuUpload")
        // A one-line price list: name, price and category.
        steps.pickFile("signupChooseFile", "menu.csv", "Beef Burger, 12.90, Burgers\n".toByteArray())
        tap("signupReadFiles")
        tap("signupReviewContinue")
        // Three backs leave the read and review screens and return to where the photo option can
        // be tapped.
        repeat(3) { back() }
        tap("signupMenuPhoto")
        steps.pickPhoto("signupSourceGallery", steps.plainPng())
        settleUntil { shown(hasText("Reader empty error")) }
        back()
        tap("signupMenuPhoto")
        // With the credit spent, this read offers a top-up instead of reading.
        steps.pickPhoto("signupSourceGallery", steps.plainPng())
        // A top-up link is handed out; its payment stays unpaid.
        tap("signupTopUp")
        settleUntil { shown(hasTestTag("signupPaidScanAgain")) }
        assertEquals("Unpaid", synchronized(backend.state) { backend.topUps.single().path("Status").asText() })
        tap("signupContinueWith")
        // The dish's photo goes up once the menu is saved, which a missing price holds back.
        steps.pickPhoto("signupDishPhoto_0", steps.plainPng())
        // An empty price makes the save fail with the sign-up error; the price is then filled in
        // and the save repeated.
        type("signupPrice_0", "")
        tap("signupSaveMenu")
        settleUntil { shown(hasTestTag("signupError")) }
        type("signupPrice_0", "12.90")
        tap("signupSaveMenu")
        tap("signupGoLiveContinue")
        tap("signupHoursContinue")
        // The device reads no QR in a plain photo, nor does the back office.
        steps.pickPhoto("signupQrPhoto", steps.plainPng())
        settleUntil { shown(hasText("QR error")) }
        // A QR image made from a payment payload is accepted where the plain photo was not.
        steps.pickPhoto("signupQrPhoto", steps.qrPng(steps.paymentQr("BURGER BRO")))
        tap("signupUseQr")
        tap("signupFinish")
        // The sign-up's setup code sets the counter up and the owner's PIN is entered for him.
        tap("btnConfirmFloat")
        // A longer wait: the counter is set up and signed in before the grid shows the dish read
        // from the price list.
        settleUntil(30_000) { shown(hasTestTag("posGrid")) && shown(hasText("Beef Burger", substring = true)) }
        val signUp = synchronized(backend.state) { backend.liteSignUps.values.single() }
        // The new shop is listed, its setup code used, and the dish photo stored under the product
        // id in lower case.
        assertTrue(backend.liteShops.getValue(signUp.storeId.toString()).listed)
        assertTrue(backend.state.setupCodes.getValue(signUp.setupCode!!).used)
        val burger = backend.state.table("Product").single { it.path("Name").asText() == "Beef Burger" }.path("ProductId").asText()
        assertTrue(backend.dishPhotos.containsKey(burger.lowercase()))
        // The till's cashier is the owner named in the sign-up, so his PIN was entered for him.
        assertEquals("Hafiz", container().currentTill.cashier)
    }

    @Test
    fun scannedAndChosenLinesAreChangedInTheCart() {
        signIn()
        // The first barcode matches a product; the second matches none and raises a prompt, which
        // is dismissed.
        steps.scan("9556001000019")
        steps.scan("9556001999999")
        tap("btnDismissUnknownScan")
        tap(NASI_LEMAK)
        tap("addon-EGG")
        tap("btnConfirmOptions")
        // 1.80 for the scanned water plus 9.70 for the nasi lemak with its egg.
        settleUntil { shown(hasText("RM11.50", substring = true)) }
        tap("btnOpenTicket")
        // The water's line is found in the view model's cart by the end of its product id, to
        // build its row tag.
        val water = container().posViewModel.state.value.cart.first { it.productId.toString().endsWith("00a") }
        tap("cartLine-${water.lineId}")
        tap("btnItemQtyInc")
        // Trace: the quantity step makes two waters, 3.60; 25 percent off leaves 2.70; with the
        // 9.70 dish the total is 12.40.
        tap("btnDiscountPercent")
        type("itemDiscount", "25")
        tap("btnItemSave")
        // Two waters at 1.80 less a quarter, and the nasi lemak with its egg.
        settleUntil { shown(hasText("RM12.40", substring = true)) }
    }

    @Test
    fun aHeldOrderWithItsChitIsChargedByCardWithItsReceipt() {
        signIn()
        tap(FRIED_CHICKEN)
        tap(ROTI_CANAI)
        // Saving with print sends the order chit to the printer before any payment.
        tap("btnQueueSavePrint")
        settleUntil { StandIns.printed().contains("1x Roti Canai") }
        tap("btnQueue")
        val number = container().queueOrders.pending(container().currentTill.storeId).single().callNo!!
        tap("open-$number")
        tap("btnChargeAction")
        tap("tenderMethod-0")
        tap("btnPayPrint")
        settleUntil { StandIns.printed().contains("Card:") }
        // The printed text separates jobs with "--- job"; the last two are the chit from the save
        // and the receipt from the charge.
        val (chit, receipt) = StandIns.printed().split("--- job").takeLast(2)
        assertTrue(chit, chit.contains(number) && chit.contains("FOR HERE"))
        // 4.00 for the fried chicken, so the roti canai is 2.00.
        assertTrue(receipt, receipt.contains(number) && receipt.contains("TOTAL:      6.00"))
        runBlocking { container().sendQueuedNow() }
        // The synced ticket row on the backend carries the same total.
        assertEquals("6.00", backend.state.syncedRows("Ticket").single().path("Total").asText())
    }

    @Test
    fun cashInWithAPhotoAndCashOutWithASupervisorAreRecordedAndSent() {
        signIn()
        tap("btnPosMore")
        steps.tapNode(hasText("Cash type cash in"))
        // Each character taps its own key: num-2 then num-0 for 20.
        keys("num-", "20")
        type("cashTitle", "Float top-up")
        tap("btnCashPhoto")
        // Answers the camera that the photo button opened.
        StandIns.answerCamera(compose.activity)
        tap("btnCashConfirm")
        tap("btnPosMore")
        steps.tapNode(hasText("Cash type cash out"))
        // The cashier's PIN, then, after the supervisor chip, a supervisor PIN that is refused.
        keys("managerAuthPin-", "111111")
        tap("managerAuthSupervisorChip")
        keys("managerAuthPin-", "222222")
        tap("btnManagerApprove")
        // Ben is no supervisor: refused, with the tries left counted down.
        settleUntil { shown(hasTestTag("managerAuthTriesLeft")) }
        tap("managerAuthSupervisorChip")
        keys("managerAuthPin-", "999999")
        tap("btnManagerApprove")
        keys("num-", "5")
        type("cashTitle", "Ice supplier")
        tap("btnCashConfirm")
        settleUntil { !shown(hasTestTag("cashDialog")) }
        // Sorted by timestamp so the cash in comes first; stripTrailingZeros with toPlainString
        // turns 20.00 into "20" rather than "2E+1".
        val moves = runBlocking { container().posViewModel.tillCashMovements() }.sortedBy { it.timestamp }
        assertEquals(listOf("20", "5"), moves.map { it.amount.stripTrailingZeros().toPlainString() })
        // The cash in carries the one photo taken.
        assertEquals(1, moves.first().attachments.size)
        runBlocking { container().sendQueuedNow() }
        // Sending the outbox uploads that photo to the backend.
        assertEquals(1, backend.state.cashPhotos.size)
    }

    @Test
    fun aReceiptIsReprintedAndItsPaymentChangedToCard() {
        signIn()
        sellForCash()
        tap("tab-Receipts")
        val receipt = container().salesStore.recentReceipts().single()
        tap("receiptRow-${receipt.receiptId}")
        // Jobs are counted before the reprint, so exactly one new job, the last, must hold the
        // receipt number.
        val printedBefore = StandIns.printed().split("--- job").size
        tap("btnReprint")
        settleUntil { StandIns.printed().split("--- job").let { it.size == printedBefore + 1 && it.last().contains(receipt.no) } }
        tap("btnChangePayment")
        tap("changePaymentType-CARD")
        type("changePaymentReason", "Paid by card, keyed as cash")
        tap("btnChangePaymentConfirm")
        settleUntil { shown(hasTestTag("btnChangePaymentOk")) }
        val payments = container().salesStore.paymentsByTicket(receipt.ticketId)
        // The payment list is the failure message; a positive CARD amount shows the payment now
        // counts as card.
        assertTrue(payments.toString(), payments.any { it.code == "CARD" && it.amount.signum() > 0 })
        // The till's close counts the card: the RM11.00 is no longer expected in the drawer.
        tap("btnChangePaymentOk")
        tap("tab-Sale")
        steps.openCloseTill()
        // Expected cash is RM0.00 because the only cash sale, 11.00, now counts as card.
        settleUntil { shown(hasText("RM0.00") and hasTestTag("expectedCashAmount")) }
    }

    @Test
    fun aReceiptIsDatedByTheStoresDayOnACounterSetToAnotherZone() {
        // The counter's clock is set to a zone on another day than the store's (Kuala Lumpur).
        steps.onAnotherDayThanTheStore {
            signIn()
            // The sale and its printing both happen while the counter's clock is on the other day.
            sellForCash()
        }
        val receipt = container().salesStore.recentReceipts().single()
        val atStore = receipt.timestamp.atZoneSameInstant(java.time.ZoneId.of("Asia/Kuala_Lumpur"))
        // The receipt's date is the store's local date of its instant, not the counter's.
        assertEquals(atStore.toLocalDate(), receipt.date)
        val dated = StandIns.printed().lines().last { it.startsWith("Date:") }
        // The last printed Date: line must end with the store-local time in yyyy-MM-dd HH:mm:ss.
        assertTrue(dated, dated.endsWith(atStore.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))))
    }

    @Test
    fun partOfAReceiptIsRefundedWithAReason() {
        signIn()
        sellForCash()
        tap("tab-Receipts")
        val receipt = container().salesStore.recentReceipts().single()
        tap("receiptRow-${receipt.receiptId}")
        tap("btnRefund")
        // All of each line is offered; one fried chicken and the tea stay sold.
        tap("btnRefundDec-${receipt.items.first { it.description == "Fried Chicken" }.lineItemId}")
        tap("btnRefundDec-${receipt.items.first { it.description == "Teh Tarik" }.lineItemId}")
        tap("refundReasonPill-wrong")
        tap("btnProcessRefund")
        settleUntil { shown(hasTestTag("btnRefundDone")) }
        val refund = container().returnedReceiptStore.all().single()
        // One fried chicken at 4.00; amounts are summed as absolute values, so their sign does not
        // matter.
        assertEquals("4.00", refund.refundPayments.sumOf { it.amount.abs() }.setScale(2).toPlainString())
    }

    @Test
    fun theShiftFiguresCountTheSaleTheTillIsLockedAndAnotherCashierClosesHis() {
        signIn()
        sellForCash()
        tap("btnQueue")
        // The queue screen's figures: one order and the RM11.00 of the cash sale.
        settleUntil { shown(hasText("1 order")) && shown(hasText("RM11.00")) }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tap("btnPosMore")
        steps.tapNode(hasText("Lock till"))
        // Locking returns to the PIN pad, where a wrong PIN is refused and another cashier's PIN
        // opens the till after the float.
        tap("btnLockTill")
        pin("123123")
        settleUntil { shown(hasText("Invalid PIN")) }
        pin("222222")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) && shown(hasText("Ben", substring = true)) }
        // Ben closes his till counting RM50 over an empty float: over, closed anyway.
        tap("btnPosMore")
        steps.tapNode(hasText("Close till"))
        tap("btnCloseTillYes")
        // Counting 50 against an empty float gives a variance, so the close has to be forced.
        keys("num-", "50")
        tap("btnCloseTillConfirm")
        tap("btnVarianceCloseAnyway")
        settleUntil { shown(hasTestTag("tillClosedSummary")) }
    }

    @Test
    fun aDishAddedThenEditedWithASizeAndAnExtraSellsWithThem() {
        signIn()
        tap("tab-Menu")
        tap("btnItemsAdd")
        type("addName", "Burger Ayam")
        type("addPrice", "9.90")
        tap("addCategory-Food")
        tap("addDone")
        // The new dish has to reach the backend's Product table; its id builds the row and tile
        // tags.
        settleUntil { backend.state.table("Product").any { it.path("Name").asText() == "Burger Ayam" } }
        val id = backend.state.table("Product").first { it.path("Name").asText() == "Burger Ayam" }.path("ProductId").asText()
        tap("itemRow-$id")
        type("editPrice", "10.50")
        tap("editChoices")
        tap("choiceAddGroup")
        type("choiceGroupName-0", "Size")
        type("choiceOptionName-0-0", "Regular")
        tap("choiceAddOption-0")
        type("choiceOptionName-0-1", "Large")
        type("choiceOptionPrice-0-1", "2.00")
        tap("choiceAddAddOn")
        type("choiceGroupName-1", "Extras")
        type("choiceOptionName-1-0", "Cheese")
        type("choiceOptionPrice-1-0", "1.50")
        tap("choicesDone")
        tap("editSave")
        settleUntil { shown(hasTestTag("btnItemsAdd")) }
        tap("tab-Sale")
        tap("productTile-$id")
        // Option rows are matched by the addon- tag prefix and the option's name.
        steps.tapNode(steps.tagged("addon-") and hasAnyDescendant(hasText("Large", substring = true)))
        steps.tapNode(steps.tagged("addon-") and hasAnyDescendant(hasText("Cheese", substring = true)))
        tap("btnConfirmOptions")
        // 14.00 = 10.50 new price + 2.00 for Large + 1.50 for Cheese, read from the charge button.
        settleUntil { compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM14.00", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The edited price reached the backend as the product's Selling value.
        assertEquals("10.50", backend.state.table("Product").first { it.path("ProductId").asText() == id }.path("Selling").decimalValue().setScale(2).toPlainString())
    }

    @Test
    fun aMenuReadWithTheCreditUsedUpGetsATopUpLinkForTheOwnersPin() {
        signIn()
        // Empties the menu read credit on the backend, so the read offers top-ups instead.
        synchronized(backend.state) { backend.menuCreditLeft = java.math.BigDecimal.ZERO }
        tap("tab-Menu")
        tap("btnItemsAdd")
        tap("addWayPhoto")
        steps.pickFile("addChooseFile", "menu.csv", "Fish Burger, 11.00\n".toByteArray())
        tap("addTopUp-10.00")
        // 999999 is refused as the top-up PIN; 123456 is accepted and the PIN field closes.
        type("addTopUpPin", "999999")
        steps.tapNode(hasText("Topup PIN confirm"))
        settleUntil { shown(hasText("Topup error wrong PIN")) }
        type("addTopUpPin", "123456")
        steps.tapNode(hasText("Topup PIN confirm"))
        settleUntil { !shown(hasTestTag("addTopUpPin")) }
        // The link's payment is the billing service's: it stays unpaid and no credit comes of it.
        assertEquals("Unpaid", synchronized(backend.state) { backend.topUps.single().path("Status").asText() })
        assertEquals(0, backend.menuCreditLeft.signum())
    }

    @Test
    fun settingsSyncZoomAndAServerUrlAreSavedThenTheDeviceIsReset() {
        signIn()
        tap("tab-Settings")
        tap("btnSyncNow")
        settleUntil { shown(hasTestTag("settingsSyncMessage")) }
        tap("settingsDisplay")
        tap("btnZoomIn")
        // Zoom is read from the container's controller: one step in lifts the scale above 1.
        settleUntil { container().zoomController.scale.value > 1f }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tap("settingsTechnician")
        // An invalid URL shows a status instead of saving.
        type("settingsServerUrl", "not a url")
        tap("btnServerSave")
        settleUntil { shown(hasTestTag("serverUrlStatus")) }
        type("settingsServerUrl", "${backend.baseUrl}/")
        tap("btnServerSave")
        // The trailing slash is dropped: the stored URL equals the backend's bare base URL.
        settleUntil { container().provisioningStore.baseUrl() == backend.baseUrl }
        tap("btnResetDevice")
        // Reset is held for three seconds.
        settleUntil { shown(hasTestTag("btnHoldToReset")) }
        val hold = compose.onAllNodes(hasTestTag("btnHoldToReset"), useUnmergedTree = true)[0]
        // The press is held on the compose clock: 3,500 ms is past the three-second hold.
        hold.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_500)
        // The held button is gone once the reset has fired.
        runCatching { hold.performTouchInput { up() } }
        settleUntil { !container().provisioningStore.isProvisioned() }
    }

    @Test
    fun theOnlineOrdersPaymentsDeliveryAndOnlineShopOpenFromTheCounter() {
        signIn()
        tap("tab-Online")
        settleUntil { shown(hasTestTag("liteOrdersList")) }
        tap("liteOrderClose")
        tap("tab-Settings")
        // Each settings row opens its screen and gets 500 ms before going back.
        for (row in listOf("settingsPayments", "settingsDelivery", "settingsOnlineShop")) {
            tap(row)
            settle(500)
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
        // The backend's dump lists requests as method and path; the GET of each online screen must
        // be among them.
        val asked = backend.dump()
        listOf("/api/fb/order-requests/today", "/api/lite/payments", "/api/lite/delivery-pricing", "/api/lite/online-shop")
            .forEach { assertTrue(it, asked.contains("GET $it")) }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, through the setup screen the welcome opens. */
    private fun setUp() {
        tap("signupHaveCode")
        tap("signupHaveCode")
        // The code in the link, FRY463, is the one the first test then finds marked used.
        type("provisionUrl", "${backend.baseUrl}/setup?code=FRY463")
        tap("btnConnect")
        tap("btnConfirmProvision")
        // Provisioning goes to the backend, hence the 30-second wait.
        settleUntil(30_000) { shown(hasTestTag("btnStart")) }
        tap("btnStart")
        settleUntil { shown(hasTestTag("pin-1")) }
    }

    private fun signIn() {
        setUp()
        // 111111 is the cashier PIN every signed-in test uses.
        pin("111111")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        // A sheet that can show after sign-in is put off when it is there.
        if (shown(hasTestTag("liteMoveSheetLater"))) tap("liteMoveSheetLater")
    }

    /** Two fried chickens and a teh tarik (less sugar), RM11.00 in exact cash, slip printed. */
    private fun sellForCash() {
        // Trace: two fried chickens, 8.00, plus the teh tarik make 11.00, so the tea is 3.00.
        tap(FRIED_CHICKEN)
        tap(FRIED_CHICKEN)
        tap("productTile-b1000000-0000-4000-8000-000000000003")
        tap("addon-LESS-SUGAR")
        tap("btnConfirmOptions")
        tap("btnChargeAction")
        tap("tenderMethod-1")
        tap("btnPayExact")
        tap("btnPayPrint")
        settleUntil { shown(hasTestTag("btnSalePrint")) }
        // "New sale" arms after a short delay on the composition's clock.
        compose.mainClock.advanceTimeBy(1_000)
        steps.tapNode(hasText("New sale"))
    }

    /**
     * One tap per digit on the pin- keys.
     */
    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    private fun keys(prefix: String, digits: String) = digits.forEach { tap("$prefix$it") }

    /**
     * Looked up on each call, from the rule's current activity.
     */
    private fun container() = QsrLiteMode.container(compose.activity)

    private fun tap(tag: String) {
        // Waiting for the tag first keeps a tap from failing on a screen that is still composing.
        settleUntil { shown(hasTestTag(tag)) }
        // The unmerged tree also finds tags on children of merged nodes; the first match is used.
        val node = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true)[0]
        // Scrolling fails for a node with no scrollable parent; that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        settle(150)
    }

    private fun type(tag: String, text: String) {
        settleUntil { shown(hasTestTag(tag)) }
        // Only nodes with a set-text action are typed into; the text is replaced whole, so ""
        // empties the field.
        compose.onAllNodes(hasSetTextAction() and hasTestTag(tag))[0].performTextReplacement(text)
        settle(100)
    }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The wait is bounded by wall-clock time, since the app's HTTP work runs in real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The failure message lists every test tag on screen.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting on the screen: " + onScreen())
            settle(40)
        }
    }

    /** The test tags on the screen, for a failure message. */
    private fun onScreen(): String = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }.joinToString(" ")

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // do-while makes at least one pass, even for a zero wait.
        do {
            // Runs what is due on the paused main looper, then waits for compose to go idle.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            // A real 20 ms sleep lets background threads move on; the looper clock then advances
            // 20 ms so delayed posts come due.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }

    private companion object {
        /**
         * Product tile tags: productTile- plus the product id the backend serves.
         */
        const val NASI_LEMAK = "productTile-b1000000-0000-4000-8000-000000000004"
        const val FRIED_CHICKEN = "productTile-b1000000-0000-4000-8000-000000000008"
        const val ROTI_CANAI = "productTile-b1000000-0000-4000-8000-000000000006"
    }
}
