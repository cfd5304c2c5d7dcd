package com.garnevel.retail.lite

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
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
 * first), the till's float, a sale of several products charged in cash and drained.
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
    private val backend = BackendStandIn.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        backend.stop()
    }

    @Test
    fun setUpSignInSellAndCharge() {
        setUp()
        assertTrue(backend.state.setupCodes.getValue("MRT673").used)
        // A wrong PIN leaves the pad up; the cashier's own opens the till.
        pin("123123")
        settle(1500)
        assertFalse(shown(hasTestTag("btnConfirmFloat")))
        pin("111111")
        tap("num-1")
        tap("num-0")
        tap("num-0")
        tap("btnConfirmFloat")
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
        assertEquals(1, backend.state.syncedRows("Ticket").size)
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** From the welcome, the setup code's full screen with the stand-in's setup link. */
    private fun setUp() {
        tap("signupHaveCode")
        tap("signupHaveCode")
        type("provisionUrl", "${backend.baseUrl}/setup?code=MRT673")
        tap("btnConnect")
        tap("btnConfirmProvision")
        settleUntil { shown(hasTestTag("pin-1")) || shown(hasTestTag("btnStart")) }
        if (shown(hasTestTag("btnStart"))) tap("btnStart")
        settleUntil { shown(hasTestTag("pin-1")) }
    }

    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        tapNode(hasTestTag(tag))
    }

    private fun tapText(text: String) {
        settleUntil { shown(hasText(text)) }
        tapNode(hasText(text))
    }

    private fun tapNode(matcher: SemanticsMatcher) {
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
}
