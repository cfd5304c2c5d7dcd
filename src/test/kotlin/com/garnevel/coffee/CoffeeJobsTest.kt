package com.garnevel.coffee

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.coffee.lite.MainActivity
import com.garnevel.coffee.lite.di.AppContainer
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
class CoffeeJobsTest {
    // Started before the activity rule: the printers are bound and the link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = CoffeeLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(CoffeeLiteMode) as? AppContainer)?.scope?.cancel()
        held.set(CoffeeLiteMode, null)
    }

    @Test
    fun aSetupLinkWithAWrongCodeIsRefusedAndTheRightOneProvisions() {
        steps.type("provisionUrl", "${backend.baseUrl}/setup?code=CAF999")
        steps.tap("btnConnect")
        steps.until { steps.shown(hasText("This setup code is not valid or has already been used.")) }
        setUp()
        assertTrue(backend.state.setupCodes.getValue("CAF347").used)
        assertTrue(steps.shown(hasText("Demo Kopitiam Bangsar")))
    }

    @Test
    fun aWrongPinIsRefusedAndTheCashierOpensTheTill() {
        setUp()
        steps.pin("121212")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        assertTrue(steps.shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun aCashSaleIsPrintedAndDrained() {
        sell()
        assertTrue(steps.shown(hasText("RM2.00")))
        steps.until { StandIns.printed().contains("Hot Kitchen") && StandIns.printed().contains("Change:") }
        val receipt = StandIns.printed()
        assertTrue(receipt, receipt.contains("1x Kopi (Iced)") && receipt.contains("Change:                   2.00"))
        // The kitchen chits go to the stations' printer by the dishes' kitchen types.
        val chits = receipt.split("--- job")
        assertTrue(receipt, chits.any { it.contains("Drinks Bar") && it.contains("Kopi") })
        assertTrue(receipt, chits.any { it.contains("Hot Kitchen") && it.contains("1x Fried Chicken") })
        steps.until { backend.state.syncedRows("Ticket").isNotEmpty() }
        assertEquals("8.00", backend.state.syncedRows("Ticket").single().path("Total").asText())
        assertEquals(2, backend.state.syncedRows("LineItem").size)
    }

    @Test
    fun aDishAddedOnTheMenuSells() {
        openTill()
        steps.tap("tab-Menu")
        steps.tap("btnItemsAdd")
        steps.type("addName", "Kaya Toast")
        steps.type("addPrice", "3.20")
        steps.tap("addCategory-Food")
        steps.tap("addDone")
        steps.until { steps.shown(hasText("All: 16")) }
        assertTrue(backend.state.table("Product").any { it.path("Name").asText() == "Kaya Toast" })
        steps.tap("tab-Sale")
        steps.type("posSearch", "Kaya")
        steps.tapNode(hasText("Kaya Toast"))
        steps.until {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM3.20", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theTillClosesWithACountedShortfall() {
        openTill()
        steps.tap("btnPosMore")
        steps.tapNode(hasText("Close till"))
        steps.tap("btnCloseTillYes")
        steps.until { steps.shown(hasTestTag("expectedCashSummary")) }
        keypad("9", "5")
        steps.until { steps.shown(hasText("-RM5.00") and hasTestTag("tillShortOver")) }
        steps.tap("btnCloseTillConfirm")
        steps.tap("btnVarianceCloseAnyway")
        steps.until { steps.shown(hasTestTag("tillClosedSummary")) }
        val summary = StandIns.printed()
        steps.tap("btnCloseDone")
        steps.until { steps.shown(hasTestTag("pin-1")) }
        assertTrue(summary, summary.contains("95.00"))
        steps.until { backend.state.syncedRows("SalesTill").any { it.path("Status").asInt() != 1 } }
    }

    @Test
    fun aLineOfAReceiptIsRefunded() {
        sell()
        // "New sale" arms after a short delay on the composition's clock.
        compose.mainClock.advanceTimeBy(1_000)
        steps.tapNode(hasText("New sale"))
        steps.tap("tab-Receipts")
        steps.tapNode(hasText("9846-8821-0001-0001", substring = true))
        steps.tap("btnRefund")
        // The kopi stays sold; the fried chicken goes back.
        steps.tapNode(steps.tagged("btnRefundDec-"))
        steps.tap("refundReasonPill-wrong")
        steps.until { steps.shown(hasText("RM4.00") and hasTestTag("refundTotal")) }
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("btnRefundDone")) }
        steps.until { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
        val returned = backend.state.syncedRows("ReturnedReceipt").single()
        assertEquals("Fried Chicken", returned.path("ReturnedItems").single().path("Description").asText())
        assertEquals("4.00", returned.path("RefundPayments").single().path("Amount").asText())
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, through the setup screen, to the PIN pad. */
    private fun setUp() {
        steps.setUp(backend.baseUrl, "CAF347")
        steps.until { steps.shown(hasTestTag("pin-1")) }
    }

    /** Aisyah signs in, keeps the float and answers the move invite later. */
    private fun openTill() {
        setUp()
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
    }

    /** An iced kopi with an extra shot and a fried chicken, paid with a ten. */
    private fun sell() {
        openTill()
        steps.tap("productTile-b1000000-0000-4000-8000-000000000001")
        steps.tap("variance-opt-KOPI-ICED")
        steps.tap("addon-EXTRA-SHOT")
        steps.tap("btnConfirmOptions")
        steps.tap("productTile-b1000000-0000-4000-8000-000000000008")
        steps.until {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM8.00", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-1")
        steps.tap("tender-RM10.00")
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("Payment complete")) }
    }

    private fun keypad(vararg digits: String) = digits.forEach { steps.tap("num-$it") }
}
