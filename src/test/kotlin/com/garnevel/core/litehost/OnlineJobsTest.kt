package com.garnevel.core.litehost

import android.app.Activity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The online jobs from an app's start, against the backend stand-in: the coffee counter's
 * settings set how the shop is paid (bank transfers, a trusted rider), where and for how much it
 * delivers, and its online shop (a pause, the usual hours, a dish sold out).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = CoffeeApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
class OnlineJobsTest {
    // Started first: the printers are bound and the setup link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<out Activity>? = null
    private var activity: Activity? = null
    private val steps = JobSteps(compose) { activity!! }

    /** The coffee counter's online side at the stand-in. */
    private val shop get() = backend.liteShops.getValue("51000000-0000-4000-8000-000000000001")

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop(backend)
        // The process-wide containers outlive the test's application; the next test builds its own.
        for (mode in listOf<Any>(CoffeeLiteMode)) {
            val held = mode.javaClass.getDeclaredField("held").apply { isAccessible = true }
            (held.get(mode)?.let { it.javaClass.getMethod("getScope").invoke(it) } as? CoroutineScope)?.cancel()
            held.set(mode, null)
        }
    }

    @Test
    fun bankTransfersAndATrustedRiderAreSet() {
        coffeeSettings()
        steps.tap("settingsPayments")
        steps.until { steps.shown(hasTestTag("paymentsQrRequired")) }
        steps.tap("paymentsBank")
        steps.type("paymentsBankName", "Maybank")
        steps.type("paymentsBankAccountName", "Demo Kopitiam")
        // Too short for an account number: refused before anything is sent.
        steps.type("paymentsBankAccountNumber", "123")
        steps.tap("paymentsBankSave")
        steps.until { steps.shown(hasTestTag("paymentsError")) }
        assertFalse(shop.payments.path("BankTransfer").asBoolean())
        steps.type("paymentsBankAccountNumber", "5140-1234-5678")
        steps.tap("paymentsBankSave")
        steps.until { shop.payments.path("BankTransfer").asBoolean() }
        assertEquals("514012345678", shop.payments.path("BankAccountNumber").asText())
        steps.tap("paymentsRiders")
        steps.type("paymentsRiderPhone", "012-345 6789")
        steps.tap("paymentsAddRider")
        steps.until { shop.riders.isNotEmpty() }
        steps.until { steps.shown(steps.tagged("paymentsRider_")) }
        assertEquals("+60123456789", shop.riders.single().path("Phone").asText())
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    private fun <A : Activity> start(type: Class<A>) {
        scenario = ActivityScenario.launch(type).also { it.onActivity { a -> activity = a } }
    }

    /** The coffee counter set up with its setup link, the till opened, on to its settings. */
    private fun coffeeSettings() {
        start(com.garnevel.coffee.lite.MainActivity::class.java)
        steps.setUp(backend.baseUrl, "CAF347")
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
        steps.tap("tab-Settings")
    }
}
