package com.garnevel.coffee

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.coffee.lite.MainActivity
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.shell.ShadowCredentialManager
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
import stubs.backend.BackendStandIn

/**
 * The coffee app's jobs from its launcher activity, against the backend and printer stand-ins:
 * set up with a setup link, cashier PIN and the till's float, a cash sale printed and drained,
 * a dish added on the menu that sells, the till closed with a blind count, and a refund.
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
        link("CAF999")
        settleUntil { shown(hasText("This setup code is not valid or has already been used.")) }
        setUp()
        assertTrue(backend.state.setupCodes.getValue("CAF347").used)
        assertTrue(shown(hasText("Demo Kopitiam Bangsar")))
    }

    @Test
    fun aWrongPinIsRefusedAndTheCashierOpensTheTill() {
        setUp()
        pin("121212")
        settleUntil { shown(hasText("Invalid PIN")) }
        pin("111111")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        assertTrue(shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun aCashSaleIsPrintedAndDrained() {
        sell()
        assertTrue(shown(hasText("RM2.00")))
        val receipt = StandIns.printed()
        assertTrue(receipt, receipt.contains("1x Kopi (Iced)") && receipt.contains("Change:                   2.00"))
        settleUntil { backend.state.syncedRows("Ticket").isNotEmpty() }
        assertEquals("8.00", backend.state.syncedRows("Ticket").single().path("Total").asText())
        assertEquals(2, backend.state.syncedRows("LineItem").size)
    }

    @Test
    fun aDishAddedOnTheMenuSells() {
        openTill()
        tap("tab-Menu")
        tap("btnItemsAdd")
        type("addName", "Kaya Toast")
        type("addPrice", "3.20")
        tap("addCategory-Food")
        tap("addDone")
        settleUntil { shown(hasText("All: 16")) }
        assertTrue(backend.state.table("Product").any { it.path("Name").asText() == "Kaya Toast" })
        tap("tab-Sale")
        type("posSearch", "Kaya")
        tapNode(hasText("Kaya Toast"))
        settleUntil {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM3.20", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theTillClosesWithACountedShortfall() {
        openTill()
        tap("btnPosMore")
        tapNode(hasText("Close till"))
        tap("btnCloseTillYes")
        settleUntil { shown(hasTestTag("expectedCashSummary")) }
        keypad("9", "5")
        settleUntil { shown(hasText("-RM5.00") and hasTestTag("tillShortOver")) }
        tap("btnCloseTillConfirm")
        tap("btnVarianceCloseAnyway")
        settleUntil { shown(hasTestTag("tillClosedSummary")) }
        val summary = StandIns.printed()
        tap("btnCloseDone")
        settleUntil { shown(hasTestTag("pin-1")) }
        assertTrue(summary, summary.contains("95.00"))
        settleUntil { backend.state.syncedRows("SalesTill").any { it.path("Status").asInt() != 1 } }
    }

    @Test
    fun aLineOfAReceiptIsRefunded() {
        sell()
        tapNode(hasText("New sale"))
        tap("tab-Receipts")
        tapNode(hasText("9846-8821-0001-0001", substring = true))
        tap("btnRefund")
        // The kopi stays sold; the fried chicken goes back.
        tapNode(tagStarts("btnRefundDec-"))
        tap("refundReasonPill-wrong")
        settleUntil { shown(hasText("RM4.00") and hasTestTag("refundTotal")) }
        tap("btnProcessRefund")
        settleUntil { shown(hasTestTag("btnRefundDone")) }
        settleUntil { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
        val returned = backend.state.syncedRows("ReturnedReceipt").single()
        assertEquals("Fried Chicken", returned.path("ReturnedItems").single().path("Description").asText())
        assertEquals("4.00", returned.path("RefundPayments").single().path("Amount").asText())
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    private fun link(code: String) {
        settleUntil { shown(hasTestTag("provisionUrl")) }
        type("provisionUrl", "${backend.baseUrl}/setup?code=$code")
        tap("btnConnect")
    }

    /** Set up with the stand-in's setup link, through the setup screen, to the PIN pad. */
    private fun setUp() {
        link("CAF347")
        settleUntil { shown(hasTestTag("btnConfirmProvision")) }
        tap("btnConfirmProvision")
        settleUntil { shown(hasTestTag("btnStart")) }
        tap("btnStart")
        settleUntil { shown(hasTestTag("pin-1")) }
    }

    /** Aisyah signs in, keeps the float and answers the move invite later. */
    private fun openTill() {
        setUp()
        pin("111111")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        if (shown(hasTestTag("liteMoveSheetLater"))) tap("liteMoveSheetLater")
    }

    /** An iced kopi with an extra shot and a fried chicken, paid with a ten. */
    private fun sell() {
        openTill()
        tap("productTile-b1000000-0000-4000-8000-000000000001")
        tap("variance-opt-KOPI-ICED")
        tap("addon-EXTRA-SHOT")
        tap("btnConfirmOptions")
        tap("productTile-b1000000-0000-4000-8000-000000000008")
        settleUntil {
            compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM8.00", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        tap("btnChargeAction")
        tap("tenderMethod-1")
        tap("tender-RM10.00")
        tap("btnPayPrint")
        settleUntil { shown(hasText("Payment complete")) }
    }

    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    private fun keypad(vararg digits: String) = digits.forEach { tap("num-$it") }

    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        tapNode(hasTestTag(tag))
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

    private fun tagStarts(prefix: String) =
        SemanticsMatcher("test tag starting $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun screen(): String = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
            val tag = node.config.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" }.orEmpty()
            "$texts $tag".trim().takeIf { it.isNotEmpty() }
        }.joinToString(" | ")

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting on the screen: " + screen())
            settle(40)
        }
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
        } while (System.currentTimeMillis() < end)
    }
}
