package com.garnevel.core.setupui.launch

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.coffee.lite.MainActivity
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import java.net.URLEncoder
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
 * The coffee counter's first screens from its launcher, against the backend stand-in: a launch
 * link opened through LaunchLinkActivity sets a new counter up, and the owner links his Google
 * account from the prompt of the counter's start.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = CoffeeApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
)
class LaunchLinkJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = BackendStandIn.start()
    private val app = ApplicationProvider.getApplicationContext<CoffeeApp>()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        backend.stop()
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = CoffeeLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(CoffeeLiteMode) as? com.garnevel.coffee.lite.di.AppContainer)?.scope?.cancel()
        held.set(CoffeeLiteMode, null)
    }

    @Test
    fun aLaunchLinkSetsUpANewCounterAndRelaunchesItOnThePinScreen() {
        launch(Intent(app, MainActivity::class.java))
        settleUntil { shown(hasTestTag("provisionUrl")) }

        // The link names the stand-in as its server (a local host, which the build allows).
        val server = backend.baseUrl.replace("127.0.0.1", "localhost")
        val link = { code: String -> "khaid://launch?code=$code&server=${URLEncoder.encode(server, "UTF-8")}" }
        // A code the server refuses shows why over the setup screen, until it is closed.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link("CAF111"))).setClass(app, LaunchLinkActivity::class.java))
        settleUntil { shown(hasText("This setup code is not valid or has already been used.")) }
        compose.onNode(hasTestTag("btnLaunchClose")).performClick()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link("CAF347"))).setClass(app, LaunchLinkActivity::class.java))
        var relaunch: Intent? = null
        settleUntil {
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }?.let { relaunch = it }
            relaunch != null
        }
        assertTrue(backend.state.setupCodes.getValue("CAF347").used)
        assertEquals(server, CoffeeLiteMode.container(app).provisioningStore.credentials()?.baseUrl)

        scenarios.forEach { it.close() }
        launch(relaunch!!)
        settleUntil { shown(hasTestTag("pinSettings")) }
    }

    @Test
    fun theOwnerLinksHisGoogleAccountFromTheStartPrompt() {
        // A counter set up earlier: the back office asks for its owner account to be linked.
        val grant = runBlocking { ProvisioningClient().provision(backend.baseUrl, "CAF347") }
        CoffeeLiteMode.container(app).provisioningStore.completeSetupCodeProvisioning(grant)
        launch(Intent(app, MainActivity::class.java))
        settleUntil { shown(hasText("Owner PIN")) }

        // A PIN not the owner's: the back office refuses the link, shown as a failed sign-in.
        signInWithGoogle("654321")
        settleUntil { shown(hasText("Error")) }
        assertTrue("link/account -> 403" in backend.dump())
        signInWithGoogle("123456")
        settleUntil { !shown(hasText("Owner PIN")) }
        assertTrue(StandIns.call(backend, "GET", "/api/lite/owner-pin/account", "").endsWith("""{"NeedsLink":false}"""))
        // The next start asks no more.
        scenarios.forEach { it.close() }
        launch(Intent(app, MainActivity::class.java))
        settleUntil { shown(hasTestTag("pinSettings")) }
        settle(500)
        assertFalse(shown(hasText("Owner PIN")))
    }

    /** The owner PIN typed into the link prompt, then Google sign-in (the sign-in stand-in's account). */
    private fun signInWithGoogle(ownerPin: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(ownerPin)
        settleUntil { shown(hasText("Continue provider: Google")) }
        compose.onNode(hasText("Continue provider: Google")).performClick()
    }

    private fun launch(intent: Intent) {
        scenarios += ActivityScenario.launch<ComponentActivity>(intent)
        settle(300)
    }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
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
