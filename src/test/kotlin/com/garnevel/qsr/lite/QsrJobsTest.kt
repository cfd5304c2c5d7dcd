package com.garnevel.qsr.lite

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garnevel.core.model.TicketStatus
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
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
 * The qsr app's jobs from its launcher activity, against the backend stand-in: set up with the
 * setup code from the sign-up welcome, PIN sign-in and opening the till, selling with categories,
 * search and options, charging in cash (sale, outbox, drain), and holding an order in the queue
 * that is then called off.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = QsrLiteApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w1280dp-h800dp",
)
class QsrJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val backend = BackendStandIn.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        backend.stop()
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = QsrLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(QsrLiteMode) as? com.garnevel.qsr.lite.di.AppContainer)?.scope?.cancel()
        held.set(QsrLiteMode, null)
    }

    @Test
    fun setUpWithACodeThenAWrongPinIsRefusedAndARightOneOpensTheTill() {
        setUp()
        assertTrue(backend.state.setupCodes.getValue("FRY463").used)
        pin("123123")
        settleUntil { shown(hasText("Invalid PIN")) }
        pin("111111")
        settleUntil { shown(hasTestTag("btnConfirmFloat")) }
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        assertTrue(shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun aSaleWithOptionsIsChargedInCashRecordedAndDrained() {
        signIn()
        tap("posCategory-Food")
        tap(NASI_LEMAK)
        tap("addon-EGG")
        tap("btnOptionQtyInc")
        tap("btnConfirmOptions")
        tap("posCategory-All")
        type("posSearch", "Fried")
        tap(FRIED_CHICKEN)
        settleUntil { shown(hasText("RM23.40", substring = true)) }
        tap("btnChargeAction")
        settleUntil { shown(hasTestTag("btnPay")) }
        tap("btnPayExact")
        tap("btnPay")
        settleUntil { shown(hasTestTag("changeDue")) }
        val container = QsrLiteMode.container(compose.activity)
        val sale = container.salesStore.recentReceipts().single()
        assertEquals("23.40", sale.total.setScale(2).toPlainString())
        val ticket = container.salesStore.ticket(sale.ticketId)!!
        assertEquals(TicketStatus.Charged, ticket.status)
        assertTrue(ticket.callNo!!.startsWith("Q"))
        runBlocking { container.sendQueuedNow() }
        assertEquals(0L, runBlocking { container.outbox.pendingCount() })
    }

    @Test
    fun aHeldOrderWaitsInTheQueueAndIsCalledOff() {
        signIn()
        tap(FRIED_CHICKEN)
        tap(FRIED_CHICKEN)
        settleUntil { shown(hasText("RM8.00", substring = true)) }
        tap("btnQueueSave")
        settleUntil { shown(hasText("RM0.00", substring = true)) }
        tap("btnQueue")
        settleUntil { shown(hasTestTag("queueList")) }
        val number = QsrLiteMode.container(compose.activity).queueOrders
            .pending(QsrLiteMode.container(compose.activity).currentTill.storeId).single().callNo!!
        assertTrue(shown(hasTestTag("queue-$number")))
        tap("more-$number")
        tap("menu-cancel-$number")
        tap("btnQueueCancelYes")
        settleUntil { shown(hasTestTag("queueAllDone")) }
        val container = QsrLiteMode.container(compose.activity)
        assertTrue(container.queueOrders.pending(container.currentTill.storeId).isEmpty())
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, through the setup screen the welcome opens. */
    private fun setUp() {
        tap("signupHaveCode")
        tap("signupHaveCode")
        type("provisionUrl", "${backend.baseUrl}/setup?code=FRY463")
        tap("btnConnect")
        tap("btnConfirmProvision")
        settleUntil(30_000) { shown(hasTestTag("btnStart")) }
        tap("btnStart")
        settleUntil { shown(hasTestTag("pin-1")) }
    }

    private fun signIn() {
        setUp()
        pin("111111")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        if (shown(hasTestTag("liteMoveSheetLater"))) tap("liteMoveSheetLater")
    }

    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        val node = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true)[0]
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
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting on the screen")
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
        } while (System.currentTimeMillis() < end)
    }

    private companion object {
        const val NASI_LEMAK = "productTile-b1000000-0000-4000-8000-000000000004"
        const val FRIED_CHICKEN = "productTile-b1000000-0000-4000-8000-000000000008"
    }
}
