/*
 * Drives SetupCodeViewModel into its failure branches against a JDK HttpServer on a free loopback
 * port, whose one provision handler replies with whatever the mutable `answer` lambda returns.
 * Each test sets `answer` first, builds a view model with `viewModel`, and then `failureAfter`
 * types a URL or code, calls connect and blocks until the state is idle with an error. Where a
 * FullCodeRedeemer is passed, the same instance serves an earlier redeem and the view model's
 * flow, so the first redeem's effects are visible to the second. @After cancels the shared scope
 * and stops the server.
 */
package com.garnevel.core.setupui

import com.garnevel.core.provisioning.AppTier
import com.garnevel.core.provisioning.FullCodeRedeemer
import com.garnevel.core.provisioning.InMemoryProvisionAttemptStore
import com.garnevel.core.provisioning.InMemorySecureStore
import com.garnevel.core.provisioning.ProvisionRefusalCode
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The setup-code view model's failure branches, against a small provision endpoint on loopback. */
@RunWith(RobolectricTestRunner::class)
class SetupCodeViewModelTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. Dispatchers.Default runs the
     * view model's work off the test thread, which is why results are awaited with runBlocking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The argument is true when the request body mentions redeemId. The default of 500 with an
     * empty object applies until a test assigns its own answer.
     */
    private var answer: (redeemId: Boolean) -> Pair<Int, String> = { 500 to "{}" }
    /**
     * Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/pos-devices/provision") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // This is a plain substring test, so "redeemId" anywhere in the body selects the
            // redeem answer.
            val (status, text) = answer(body.contains("redeemId"))
            val bytes = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length sent here must equal the bytes written below, or the client sees a
            // truncated or hanging response.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the response body completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * This is read after start(), so the port is the one actually bound.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        scope.cancel()
        server.stop(0)
    }

    /**
     * A redeem lambda is wired in only when a redeemer is given; otherwise the view model gets
     * null for redeem.
     */
    private fun viewModel(
        tier: AppTier,
        modes: Set<String>,
        redeemer: FullCodeRedeemer? = null,
    ): SetupCodeViewModel {
        val client = ProvisioningClient(appTier = tier)
        // Each view model gets its own flow from the redeemer.
        val flow = redeemer?.newFlow()
        return SetupCodeViewModel(
            scope = scope,
            client = client,
            store = ProvisioningStore(InMemorySecureStore()),
            defaultServerUrl = base,
            acceptedModes = modes,
            redeem = flow?.let { f -> { baseUrl, code, waiting -> f.redeem(baseUrl, code, onWaiting = waiting) } },
            onConfirmed = { _, _ -> "" },
        )
    }

    private fun SetupCodeViewModel.failureAfter(text: String): SetupUiState {
        onUrlChange(text)
        connect()
        // first() suspends until a state is neither busy nor error-free. withTimeout fails the
        // test after 10 s instead of hanging.
        return runBlocking { withTimeout(10_000) { state.first { !it.busy && it.error.isNotEmpty() } } }
    }

    @Test
    fun typedRefusalNamesTheCodeAndTheModeItBelongsTo() {
        // A 409 carrying a typed refusal code and the mode the code belongs to.
        answer = { 409 to """{"code":"KdsCode","message":"A kitchen display's code.","terminalMode":"Kds"}""" }
        val state = viewModel(AppTier.Lite, setOf("Coffee")).failureAfter("$base/setup?code=ACD467")
        // The error text comes from the parsed refusal code, refusedMode comes from terminalMode
        // in the body, and the stage stays on Scan.
        assertEquals(SetupCodeErrors.refused(ProvisionRefusalCode.KdsCode), state.error)
        assertEquals("Kds", state.refusedMode)
        assertEquals(SetupStage.Scan, state.stage)
    }

    @Test
    fun codeHeldByAnotherSetupIsReportedBusy() {
        // Every request, first redeem or not, succeeds.
        answer = { 200 to provisioned() }
        val redeemer = FullCodeRedeemer(ProvisioningClient(appTier = AppTier.Full), InMemoryProvisionAttemptStore(), {})
        // Another setup on this device has redeemed the code and still holds it.
        runBlocking { redeemer.newFlow().redeem(base, "ACD467") }
        // A bare code with no URL around it is accepted as input.
        val state = viewModel(AppTier.Full, setOf("FullService"), redeemer).failureAfter("ACD467")
        assertEquals(SetupCodeViewModel.ERROR_IN_PROGRESS, state.error)
        assertEquals(SetupStage.Scan, state.stage)
    }

    @Test
    fun serverThatKeepsFailingLeavesTheRedeemPending() {
        // A redeem the server cannot finish now (5xx) is tried twice, then left pending.
        answer = { redeemId -> if (redeemId) 503 to "{}" else 500 to "{}" }
        // pause = {} removes the wait between retries so the test ends quickly.
        val redeemer = FullCodeRedeemer(
            ProvisioningClient(appTier = AppTier.Full),
            InMemoryProvisionAttemptStore(),
            beforeRedeem = {},
            pause = {},
        )
        val state = viewModel(AppTier.Full, setOf("FullService"), redeemer).failureAfter("ACD467")
        assertEquals(SetupCodeViewModel.ERROR_RETRY_PENDING, state.error)
        // Besides the pending error, the state flags the network as slow.
        assertTrue(state.networkSlow)
    }

    /**
     * Random device and store ids on each call; baseUrl points back at this server and
     * terminalMode matches the accepted FullService.
     */
    private fun provisioned(): String = """
        {"organizationName":"Seed Shop","apiToken":"token","baseUrl":"$base",
         "deviceId":"${UUID.randomUUID()}","deviceName":"Counter 1","deviceNo":"1",
         "storeId":"${UUID.randomUUID()}","storeCode":"S1","storeName":"Main",
         "terminalMode":"FullService","language":"en","tenantStatus":"Active"}
    """.trimIndent()
}
