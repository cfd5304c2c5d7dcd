package com.garnevel.quickreceive

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
 * The receiving handheld from its launcher: set up with a setup link (a used-up code is refused
 * first), then the PIN door with the back office out of reach, where the app goes on without a
 * named employee and opens Quick Receive.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = QuickReceiveApplication::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
)
class QuickReceiveStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = BackendStandIn.start()
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        // The test stops the stand-in itself half-way.
        runCatching { backend.stop() }
    }

    @Test
    fun setUpThenGoOnOfflineWithoutANamedEmployee() {
        val app = ApplicationProvider.getApplicationContext<QuickReceiveApplication>()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        settle(1500)

        // A code the back office doesn't know is refused and setup stays open.
        link("RCP999")
        assertTrue(shown(hasText("This setup code is not valid or has already been used.")))
        assertTrue(shown(hasTestTag("provisionUrl")))

        // The receiving handheld's code: confirm, then start.
        link("RCP476")
        assertTrue(shown(hasText("Receiving Handheld")))
        compose.onNode(hasTestTag("btnConfirmProvision")).performClick()
        settle(3000)
        compose.onNode(hasTestTag("btnStart")).performClick()
        settle(2000)
        assertTrue(shown(hasTestTag("entryPinScreen")))
        assertEquals("Demo Kopitiam Bangsar", app.container.stockOps.provisioningStore.credentials()?.storeName)

        // The back office goes out of reach: the PIN can't be checked and no directory is cached,
        // so the door offers to go on without a name.
        backend.stop()
        for (digit in "111111") {
            compose.onNode(hasTestTag("pin-$digit")).performClick()
            settle(50)
        }
        settle(3000)
        compose.onNode(hasTestTag("entryPinUnattributed")).performClick()
        settle(2000)

        assertTrue(shown(hasTestTag("startScreen")))
        assertTrue(app.container.stockOps.session.unattributed.value)
        assertNull(app.container.stockOps.session.employee.value)
    }

    private fun link(code: String) {
        compose.onNode(hasTestTag("provisionUrl")).performTextReplacement("${backend.baseUrl}/?code=$code")
        settle(300)
        compose.onNode(hasTestTag("btnConnect")).performClick()
        settle(2000)
    }

    private fun shown(matcher: androidx.compose.ui.test.SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets real time pass for the app's HTTP calls and runs the main looper. */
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
