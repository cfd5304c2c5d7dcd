package com.garnevel.fullservice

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
import com.garnevel.fullservice.lite.FnbFullApp
import com.garnevel.fullservice.lite.FnbLiteMode
import com.garnevel.fullservice.lite.MainActivity
import com.garnevel.fullservice.lite.di.AppContainer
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
        assertTrue(backend.state.setupCodes.getValue("DNE736").used)
        settleUntil { shown(hasTestTag("tableTile-T4")) }
        // The stand-in's six tables of the store, all free.
        assertTrue(shown(hasText("6") and hasTestTag("tablesFree")))
        assertTrue(shown(hasText("Till number: 9846-0726-0001")))
    }

    @Test
    fun aTableOrderIsParkedReopenedForMoreAndChargedWithItsChitsAtTheStations() {
        openTill()
        tap("tableTile-T2")
        tap("productTile-b1000000-0000-4000-8000-000000000004")
        tap("addon-EGG")
        tap("btnConfirmOptions")
        tap("posCategory-Tea")
        tap("productTile-b1000000-0000-4000-8000-000000000003")
        tap("addon-LESS-SUGAR")
        tap("btnOptionQtyInc")
        tap("btnConfirmOptions")
        tap("btnSaveOrder")
        settleUntil { merged(hasTestTag("tableTile-T2") and hasText("RM15.70", substring = true)) }
        // Later: one more dish for the table, then the bill.
        tap("tableTile-T2")
        tap("posCategory-Food")
        tap("productTile-b1000000-0000-4000-8000-000000000005")
        settleUntil { charge("RM23.20") }
        tap("btnChargeAction")
        tap("tenderMethod-1")
        tap("tender-RM50.00")
        tap("btnPayPrint")
        settleUntil { shown(hasText("RM26.80")) }
        val printed = StandIns.printed()
        val jobs = printed.split("--- job")
        val hot = jobs.single { it.contains("Hot Kitchen") }
        assertTrue(hot, hot.contains("Table: T2") && hot.contains("1x Nasi Lemak") && hot.contains("1x Mee Goreng"))
        assertTrue(printed, jobs.single { it.contains("Drinks Bar") }.contains("2x Teh Tarik"))
        assertTrue(printed, printed.contains("Change:                  26.80"))
        settleUntil { backend.state.syncedRows("KitchenOrder").size == 2 && backend.state.syncedRows("Ticket").isNotEmpty() }
        assertEquals("23.20", backend.state.syncedRows("Ticket").single().path("Total").asText())
        tapNode(hasText("New sale"))
        settleUntil { merged(hasTestTag("tableTile-T2") and hasText("Table status free")) }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link; Aisyah signs in and counts a float of 150. */
    private fun openTill() {
        settleUntil { shown(hasTestTag("provisionUrl")) }
        type("provisionUrl", "${backend.baseUrl}/setup?code=DNE736")
        tap("btnConnect")
        tap("btnConfirmProvision")
        tap("btnStart")
        pin("111111")
        keypad("1", "5", "0")
        tap("btnConfirmFloat")
        settleUntil { shown(hasTestTag("tablesFloor")) }
    }

    /** The charge button of the open order shows [amount]. */
    private fun charge(amount: String): Boolean = merged(hasTestTag("btnChargeAction") and hasText(amount, substring = true))

    private fun merged(matcher: SemanticsMatcher): Boolean = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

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
