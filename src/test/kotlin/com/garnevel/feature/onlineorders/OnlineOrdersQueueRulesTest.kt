/*
 * Drives OnlineOrdersViewModel against a BackendStandIn started fresh for each test. setUp
 * provisions a device with a setup code, keeps the returned API token and store id, and builds the
 * view model over an OnlineOrdersClient on a background coroutine scope. Orders are placed over
 * plain HTTP without a token, the view model acts on them, and each test polls both the backend's
 * OrderRequest table and the view model's state until they agree. The view model's calls return
 * before their work ends, so each step is followed by an await on the backend row and on busy
 * being false before the next step reads the refreshed order.
 */
package com.garnevel.feature.onlineorders

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestFulfillmentType
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import stubs.backend.BackendStandIn

/**
 * The online orders queue's rules, driven through [OnlineOrdersViewModel] over [OnlineOrdersClient]
 * against the backend stand-in: what the queue lists and the steps it sends (its job through the
 * example host is [OnlineOrdersJobsTest]).
 */
class OnlineOrdersQueueRulesTest {

    private val mapper = ObjectMapper()
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()
    /**
     * Started in setUp and stopped in tearDown, so no order carries over from one test to the
     * next.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var scope: CoroutineScope
    private lateinit var vm: OnlineOrdersViewModel
    private lateinit var storeId: UUID

    @Before
    fun setUp() {
        backend = BackendStandIn.start()
        // Sent with token = null. post also stores the reply's apiToken, because the path ends in
        // /provision, and token() relies on that.
        val grant = post("/api/pos-devices/provision", """{"setupCode":"MRT673"}""", token = null)
        storeId = UUID.fromString(grant.path("storeId").asText())
        val client = OnlineOrdersClient(backend.baseUrl, grant.path("apiToken").asText(), http)
        // A SupervisorJob keeps one failed child coroutine from cancelling the others; tearDown
        // cancels the whole scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The text lambda turns a string resource id into "text <id>", so notices can be compared
        // with R.string ids without loading resources.
        vm = OnlineOrdersViewModel(scope, client = { client }, storeId = { storeId }, text = { "text $it" })
    }

    @After
    fun tearDown() {
        scope.cancel()
        backend.stop()
    }

    @Test
    fun aPickupIsPaidAndCollectedWhileADeliveryGoesOutWithARider() {
        val pickup = place("Siti", "PickUp", "Cash", "Kopi" to 1)
        val delivery = place("Arjun", "Delivery", "Cash", "Nasi lemak" to 2, "Teh tarik" to 2)
        vm.refresh()
        // Both placed orders must be listed before either is accepted.
        await { vm.state.value.incoming.size == 2 }
        for (id in listOf(pickup, delivery)) {
            vm.accept(order(id))
            // Waiting on the backend row, the queue's own copy and busy being false makes sure
            // order(id) is the refreshed one before the next step.
            await { status(id) == "Accepted" && order(id).status == OrderRequestStatus.Accepted && !vm.state.value.busy }
        }
        vm.startPreparing(order(pickup))
        await { status(pickup) == "Preparing" && !vm.state.value.busy }
        vm.markReady(order(pickup))
        await { status(pickup) == "ReadyForPickup" && order(pickup).status == OrderRequestStatus.ReadyForPickup && !vm.state.value.busy }
        vm.paidCollected(order(pickup), "Aisyah Rahman")
        await { status(pickup) == "Completed" && !vm.state.value.busy }
        assertEquals("Verified", row(pickup).path("PaymentStatus").asText())
        assertEquals("Aisyah Rahman", row(pickup).path("PaymentVerifiedBy").asText())

        // A second client built from the stored token reads the rider list directly; the first
        // rider is the one dispatched.
        val rider = runBlocking { OnlineOrdersClient(backend.baseUrl, token(), http).riders() }.first()
        vm.dispatchWithRider(order(delivery), rider)
        await { status(delivery) == "OutForDelivery" && !vm.state.value.busy }
        assertEquals(rider.name, row(delivery).path("DriverName").asText())
        // A delivery takes no cash at the counter: marking it paid completes it.
        vm.paidCollected(order(delivery), "Aisyah Rahman")
        await { status(delivery) == "Completed" && !vm.state.value.busy }
        // An empty error means no step in the whole run reported a failure.
        assertEquals("", vm.state.value.error)
    }

    @Test
    fun onlyANewPendingOrderBumpsTheArrivalTickAndTheAppsOwnOrdersStayOffTheQueue() {
        place("Mei", "PickUp", "Cash", "Kopi" to 1)
        vm.refresh()
        await { vm.state.value.orders.size == 1 }
        // The baseline after the first pending order; the next refresh must raise it by exactly
        // one.
        val tick = vm.state.value.arrivalTick

        // Placed with Channel KhaiDelivery. The queue lists only two orders afterwards and the
        // tick rises once, so this order neither shows nor counts as an arrival.
        place("Khai customer", "Delivery", "QR", "Latte" to 1, channel = "KhaiDelivery")
        val ravi = place("Ravi", "PickUp", "Cash", "Teh tarik" to 3)
        vm.refresh()
        await { vm.state.value.orders.size == 2 }
        assertEquals(tick + 1, vm.state.value.arrivalTick)
        assertFalse(vm.state.value.orders.any { it.customerName == "Khai customer" })

        // The refresh after accepting finds no new pending order.
        vm.accept(order(ravi))
        await { order(ravi).status == OrderRequestStatus.Accepted && !vm.state.value.busy }
        // Accepting changes a status but adds no new pending order, so the tick stays at its
        // earlier value.
        assertEquals(tick + 1, vm.state.value.arrivalTick)
    }

    @Test
    fun anAttachedSlipIsReadBackAndPaymentReceivedVerifiesIt() {
        val id = place("Hana", "PickUp", "BankTransfer", "Kopi" to 2)
        vm.refresh()
        await { vm.state.value.orders.size == 1 }
        val slip = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        vm.attachPaymentSlip(order(id), slip, "image/png", "Ben Tan")
        // Attaching a slip sets PaymentStatus to AwaitingConfirmation; paymentReceived below moves
        // it on to Verified.
        await { row(id).path("PaymentStatus").asText() == "AwaitingConfirmation" && !vm.state.value.busy }
        assertEquals("text ${R.string.onl_slip_attached_notice}", vm.state.value.notice)
        // The bytes read back through paymentSlip must match the attached array exactly.
        assertArrayEquals(slip, runBlocking { vm.paymentSlip(order(id)) })

        vm.paymentReceived(order(id), "Ben Tan")
        await { row(id).path("PaymentStatus").asText() == "Verified" && !vm.state.value.busy }
        assertEquals("Ben Tan", row(id).path("PaymentVerifiedBy").asText())
    }

    @Test
    fun aSkippingAdvanceCanBeUndone() {
        val id = place("Farid", "PickUp", "Cash", "Kopi" to 1)
        vm.refresh()
        await { vm.state.value.orders.size == 1 }
        vm.accept(order(id))
        await { order(id).status == OrderRequestStatus.Accepted && !vm.state.value.busy }
        vm.advance(order(id), OrderRequestStatus.ReadyForPickup)
        await { order(id).status == OrderRequestStatus.ReadyForPickup && !vm.state.value.busy }
        // Jumping from Accepted straight to ReadyForPickup records the passed-over Preparing step
        // on the last history entry; undo then returns the order to Accepted.
        assertEquals(listOf(OrderRequestStatus.Preparing), order(id).statusHistory.last().skipped)

        vm.undo(order(id))
        await { order(id).status == OrderRequestStatus.Accepted && !vm.state.value.busy }
        assertEquals("text ${R.string.onl_step_undone}", vm.state.value.notice)
    }

    @Test
    fun aPickupFulfilmentKeepsThePickupStepsWhateverItsMethod() {
        val order = OrderRequest(UUID.randomUUID(), method = DeliveryOptions.Delivery, fulfillmentType = OrderRequestFulfillmentType.Pickup)
        // steps is an extension on OnlineOrderTimeline, so it is called inside with. The steps end
        // at Completed even though the method is Delivery.
        assertEquals(OrderRequestStatus.Completed, with(OnlineOrderTimeline) { order.steps() }.last())
    }

    // ---- helpers ------------------------------------------------------------------------------

    private var apiToken: String? = null

    /**
     * Fails with "not provisioned" if called before setUp's provisioning post has filled apiToken.
     */
    private fun token(): String = apiToken ?: error("not provisioned")

    /**
     * Uses the stored token by default; pass null for calls the online shop makes without one.
     */
    private fun post(path: String, body: String, token: String? = apiToken): com.fasterxml.jackson.databind.JsonNode {
        val request = Request.Builder().url(backend.baseUrl + path).post(body.toRequestBody(json))
        token?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { r ->
            val node = mapper.readTree(r.body!!.string())
            // Only the provisioning reply updates apiToken.
            if (path.endsWith("/provision")) apiToken = node.path("apiToken").asText()
            return node
        }
    }

    /** Places an order as the online shop would, with [lines] of (name, quantity); returns its id. */
    private fun place(customer: String, method: String, payment: String, vararg lines: Pair<String, Int>, channel: String? = null): UUID {
        val order = mapper.createObjectNode()
            .put("StoreId", storeId.toString())
            .put("CustomerName", customer)
            .put("Method", method)
            .put("PaymentMethod", payment)
        // The Channel field is left out of the body entirely unless a channel is given.
        channel?.let { order.put("Channel", it) }
        val array = order.putArray("Lines")
        lines.forEach { (name, qty) ->
            array.addObject().put("ProductName", name).put("Quantity", qty).put("UnitPrice", 4.5)
        }
        // Posted without a token, as the online shop does; the reply's OrderRequestId is parsed as
        // the order's UUID.
        return UUID.fromString(post("/api/fb/order-requests", mapper.writeValueAsString(order), token = null).path("OrderRequestId").asText())
    }

    /**
     * Reads the backend table without taking its lock; status wraps the same lookup in
     * synchronized(backend.state).
     */
    private fun row(id: UUID) = backend.state.table("OrderRequest").first { it.path("OrderRequestId").asText() == id.toString() }

    private fun status(id: UUID): String = synchronized(backend.state) { row(id).path("Status").asText() }

    /** The order as the queue last read it. */
    private fun order(id: UUID): OrderRequest = vm.state.value.orders.first { it.orderRequestId == id }

    /**
     * Polls every 25 ms for up to 10 seconds. A condition that throws, such as order(id) before
     * the queue lists the order, counts as false and is retried.
     */
    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(25)
        }
        // The timeout message includes the view model's state, to show where the queue stopped.
        throw AssertionError("timed out; state ${vm.state.value}")
    }
}
