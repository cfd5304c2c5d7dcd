package com.garnevel.core.refundapproval

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.retail.lite.MainActivity
import com.garnevel.retail.lite.RetailApp
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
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
 * A refund that needs the back office's approval, from the retail app's launcher on the counter
 * whose refunds the back office approves (RTN852): asked for, held while it waits, paid once
 * approved under the reference the back office holds, and never paid again; a rejected one is
 * not paid.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = RetailApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w1280dp-h800dp-land-mdpi",
)
class RefundApprovalJobTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        StandIns.stop(backend)
    }

    @Test
    fun anApprovedRefundIsPaidOnceUnderItsReference() {
        val request = askToRefundOneOfTwoChips()
        // Held while the back office has not decided.
        compose.onNode(hasTestTag("btnProcessRefund")).assertIsNotEnabled()
        decide(request, "approve")
        steps.tap("btnCheckRefundRequest")
        steps.until { steps.shown(hasText("Refund request approved: Faiz Owner", substring = true)) }
        steps.tap("btnProcessRefund")
        steps.tap("btnRefundDone")
        val refunds = { backend.state.syncedRows("ReturnedReceipt") }
        steps.until { request.path("Status").asText() == "Completed" && refunds().isNotEmpty() }
        assertEquals(request.path("ReturnedReceiptId").asText().lowercase(), refunds().single().path("ReturnedReceiptId").asText().lowercase())
        // The other bag's refund reads the request as paid and asks anew instead of paying again.
        steps.tapNode(steps.tagged("receiptRow-"))
        steps.tap("btnRefund")
        steps.until { steps.shown(hasText("Refund request completed")) }
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("btnSendRefundRequestConfirm")) }
        assertEquals(1, refunds().size)
    }

    @Test
    fun aRejectedRefundIsNotPaid() {
        val request = askToRefundOneOfTwoChips()
        decide(request, "reject")
        steps.tap("btnCheckRefundRequest")
        steps.until { steps.shown(hasText("Refund request rejected: Faiz Owner", substring = true)) }
        // The refund goes out as a new request, not as a payment.
        steps.tap("btnProcessRefund")
        steps.until { steps.shown(hasTestTag("btnSendRefundRequestConfirm")) }
        assertTrue(backend.state.syncedRows("ReturnedReceipt").isEmpty())
    }

    /**
     * Set up with the counter's code, two bags of chips sold for exact cash, and the refund of
     * one sent to the back office; answers the request the stand-in holds, pending.
     */
    private fun askToRefundOneOfTwoChips(): ObjectNode {
        steps.tap("signupHaveCode")
        steps.tap("signupHaveCode")
        steps.type("provisionUrl", "${backend.baseUrl}/setup?code=RTN852")
        steps.tap("btnConnect")
        steps.tap("btnConfirmProvision")
        steps.until { steps.shown(hasTestTag("pin-1")) || steps.shown(hasTestTag("btnStart")) }
        if (steps.shown(hasTestTag("btnStart"))) steps.tap("btnStart")
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.tapNode(hasText("Potato Chips 60g"))
        steps.tapNode(hasText("Potato Chips 60g"))
        steps.until { steps.shown(hasText("RM7.00")) }
        steps.tap("checkoutBar")
        steps.tap("tenderMethod-1")
        steps.tap("btnPayExact")
        steps.tap("btnPay")
        steps.until { steps.shown(hasText("Payment complete")) }
        steps.newSale()
        steps.tap("btnTicketMore")
        steps.tap("menuReceipts")
        steps.tapNode(steps.tagged("receiptRow-"))
        steps.tap("btnRefund")
        steps.tapNode(steps.tagged("btnRefundDec-"))
        steps.tap("refundReasonPill-damaged")
        steps.tap("btnProcessRefund")
        steps.tap("btnSendRefundRequestConfirm")
        steps.until { backend.refundRequests.isNotEmpty() && steps.shown(hasText("Refund request pending: RM3.50")) }
        val request = synchronized(backend.state) { backend.refundRequests.values.single() }
        assertEquals("Pending", request.path("Status").asText())
        return request
    }

    /** The back office's manager decides [request] ("approve" or "reject") on its web screen, signed in by PIN. */
    private fun decide(request: ObjectNode, decision: String) {
        val answer = StandIns.call(backend, "POST", "/api/terminal-refund-requests/${request.path("RefundRequestId").asText()}/$decision", """{"Pin":"123456"}""")
        assertTrue(answer, answer.startsWith("200 "))
    }
}
