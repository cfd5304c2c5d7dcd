package com.garnevel.mixedrice.lite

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
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import org.junit.After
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
 * The mixed-rice counter's jobs from its launcher activity, against the backend stand-in: set up
 * from the sign-up screen with a setup link, PIN sign-in with the opening float, plates sold with
 * portions and add-ons, parked and recalled, charged in cash with the receipt on the built-in
 * printer, and the till closed with the blind recount.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = NasiCampurApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    // The counter's landscape screen, so the whole dish grid is laid out.
    qualifiers = "w1280dp-h800dp-land-mdpi",
)
class MixedRiceJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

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
        pin("123123")
        settleUntil { shown(hasText("Invalid PIN")) }
        pin("111111")
        settleUntil { shown(hasTestTag("btnConfirmFloat")) }
        tap("num-5")
        tap("num-0")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("posGrid")) }
        assertTrue(shown(hasText("Aisyah Rahman")))
    }

    @Test
    fun platesWithPortionsAndAnAddOnAreChargedInCashAndPrinted() {
        signIn()
        sellThreePlates()
        tap("btnChargeAction")
        tap("tenderMethod-1")
        tap("num-2")
        tap("num-0")
        tap("btnPayPrint")
        settleUntil { shown(hasText("Payment complete")) }
        assertTrue(shown(hasText("RM4.85")))
        settleUntil { StandIns.printed().contains("White Rice (Large)") }
        val printed = StandIns.printed()
        assertTrue(printed.contains("Fried Chicken (Small)    3.20"))
        assertTrue(printed.contains("+ Fried egg"))
        assertTrue(printed.contains("TOTAL:     15.15"))
    }

    @Test
    fun aParkedTicketIsRecalledIntoTheSale() {
        signIn()
        sellThreePlates()
        tap("btnSaveTicket")
        settleUntil { shown(hasText("Saved tickets (1)")) }
        assertTrue(shown(hasText("No items")))
        tap("btnSavedTickets")
        tapNode(SemanticsMatcher("a saved ticket") { node ->
            node.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("savedTicket-") == true
        })
        settleUntil { shown(hasText("3 items")) }
        assertTrue(shown(hasText("RM15.15", substring = true)))
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, from the sign-up screen's "have a setup code". */
    private fun setUp() {
        tap("signupHaveCode")
        tap("signupHaveCode")
        type("provisionUrl", "${backend.baseUrl}/setup?code=RCE796")
        tap("btnConnect")
        tap("btnConfirmProvision")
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

    /** Nasi lemak with a fried egg, a large white rice and a small fried chicken: RM15.15. */
    private fun sellThreePlates() {
        tap("productTile-b1000000-0000-4000-8000-000000000004")
        tap("addon-EGG")
        tap("btnConfirmOptions")
        tap("productTile-b1000000-0000-4000-8000-000000000007")
        tap("portion-Large")
        tap("productTile-b1000000-0000-4000-8000-000000000008")
        tap("portion-Small")
        settleUntil { shown(hasText("3 items")) }
        assertTrue(shown(hasText("RM15.15", substring = true)))
    }

    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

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
}
