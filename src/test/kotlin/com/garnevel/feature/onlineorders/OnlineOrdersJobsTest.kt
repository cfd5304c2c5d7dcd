package com.garnevel.feature.onlineorders

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnevel.shell.JobSteps
import com.garnevel.shell.OnlineOrdersExample
import com.garnevel.shell.StandIns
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
 * The online orders queue's job through its example host ([OnlineOrdersExample]), against the
 * backend stand-in: orders placed at the online shop come into the queue; one is accepted and its
 * slip prints, one is rejected with a reason, a reject that another counter got in first shows the
 * stand-in's refusal, a delivery goes out with a rider and is delivered; the shop is paused and
 * resumed.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp")
class OnlineOrdersJobsTest {
    // Started first: the built-in printer is bound and the setup link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<OnlineOrdersExample>? = null
    private val steps = JobSteps(compose) { error("no key presses in this job") }

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop(backend)
    }

    @Test
    fun ordersPlacedOnlineAreAnsweredFromTheQueue() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val example = ComponentName(context, OnlineOrdersExample::class.java)
        shadowOf(context.packageManager).addActivityIfNotPresent(example)
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse("${backend.baseUrl}/setup?code=MRT673")).setComponent(example))
        steps.until { steps.shown(hasTestTag("btnOnlinePause") and isEnabled()) }
        val pickup = place("Nurul", "PickUp", "Kopi" to 2, "Kaya toast" to 1)
        val delivery = place("Arjun", "Delivery", "Nasi lemak" to 2, "Teh tarik" to 2)
        val soldOut = place("Wei Jie", "PickUp", "Latte" to 1, "Croissant" to 2)
        val taken = place("Mei", "PickUp", "Teh tarik" to 1, "Roti bakar" to 1)
        steps.tap("btnOnlineRefresh")

        // Accepting prints the slip.
        steps.tap("onlineRow_A001")
        tapEnabled(hasTestTag("btnOnlineAccept"))
        steps.until { status(pickup) == "Accepted" && StandIns.printed().contains("Nurul") }
        assertTrue(StandIns.printed().contains("Kaya toast"))

        steps.tap("onlineRow_A003")
        tapEnabled(hasTestTag("btnOnlineReject"))
        steps.tapNode(hasContentDescription("rejectReason-SoldOut"))
        compose.onNode(hasSetTextAction() and hasContentDescription("onlineReason")).performTextReplacement("Latte machine down")
        tapEnabled(hasTestTag("btnOnlineRejectConfirm"))
        steps.until { status(soldOut) == "Rejected" }
        assertEquals("SoldOut", row(soldOut).path("RejectReasonCode").asText())
        assertEquals("Latte machine down", row(soldOut).path("ResolutionReason").asText())

        // Another counter rejects A004 while this one has its reject open: the refusal shows.
        steps.tap("onlineRow_A004")
        tapEnabled(hasTestTag("btnOnlineReject"))
        steps.tapNode(hasContentDescription("rejectReason-TooBusy"))
        StandIns.call(backend, "POST", "/api/fb/order-requests/$taken/reject", """{"ReasonCode":"OutsideArea"}""")
        tapEnabled(hasTestTag("btnOnlineRejectConfirm"))
        steps.until { steps.shown(hasText("Only a new order can be rejected; this one is Rejected.")) }
        assertEquals("OutsideArea", row(taken).path("RejectReasonCode").asText())

        // The delivery goes out with a rider and is delivered.
        steps.tap("onlineRow_A002")
        tapEnabled(hasTestTag("btnOnlineAccept"))
        tapEnabled(hasContentDescription("timelineStep-OutForDelivery"))
        tapEnabled(hasTestTag("riderRow-7d000000-0000-4000-8000-000000000001"))
        steps.until { status(delivery) == "OutForDelivery" }
        assertEquals("Hafiz Rider", row(delivery).path("DriverName").asText())
        tapEnabled(hasContentDescription("timelineStep-Delivered"))
        steps.until { status(delivery) == "Delivered" }
        steps.tap("btnOnlineClose")

        tapEnabled(hasTestTag("btnOnlinePause"))
        steps.until { steps.shown(hasTestTag("btnOnlineResume") and isEnabled()) }
        assertTrue(backend.liteShops.getValue(STORE).pausedUntil!!.isAfter(java.time.Instant.now()))
        steps.tap("btnOnlineResume")
        steps.until { steps.shown(hasTestTag("btnOnlinePause") and isEnabled()) }
        assertEquals(null, backend.liteShops.getValue(STORE).pausedUntil)
    }

    /** Taps the node once it is shown and can be tapped (the queue's buttons wait while a step runs). */
    private fun tapEnabled(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        steps.tapNode(matcher and isEnabled() and hasClickAction())

    /** Places an order as the online shop does, with two or more lines of (name, quantity); returns its id. */
    private fun place(customer: String, method: String, vararg lines: Pair<String, Int>): String {
        val order = backend.state.mapper.createObjectNode().put("StoreId", STORE).put("CustomerName", customer)
            .put("Method", method).put("PaymentMethod", "Cash")
        val array = order.putArray("Lines")
        lines.forEach { (name, qty) -> array.addObject().put("ProductName", name).put("Quantity", qty).put("UnitPrice", 4.5) }
        val reply = StandIns.call(backend, "POST", "/api/fb/order-requests", order.toString())
        return backend.state.mapper.readTree(reply.substringAfter(' ')).path("OrderRequestId").asText()
    }

    private fun row(id: String) = synchronized(backend.state) {
        backend.state.table("OrderRequest").first { it.path("OrderRequestId").asText() == id }
    }

    private fun status(id: String): String = row(id).path("Status").asText()

    private companion object {
        const val STORE = "51000000-0000-4000-8000-000000000001"
    }
}
