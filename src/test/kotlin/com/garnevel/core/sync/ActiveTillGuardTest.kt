/*
 * Provisions two counters on the backend from BackendStandIn.start() with two setup codes and
 * opens a till for a cashier on the first through TillWriter. It then drains the local outbox to
 * the backend with SaleDrainCoordinator. ActiveTillClient then asks, with the second counter's
 * token, whether the same cashier has an open till. With no local till,
 * CrossDeviceTillGuard.decide must turn that remote answer into BlockedElsewhere, naming the first
 * counter's till number, device and store.
 */
package com.garnevel.core.sync

import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.ReturnedReceiptStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.data.TillStore
import com.garnevel.core.data.TillWriter
import com.garnevel.core.data.openTestMirror
import com.garnevel.core.model.Employee
import com.garnevel.core.model.OpenTillLocation
import com.garnevel.core.provisioning.ProvisioningClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.time.OffsetDateTime
import java.util.UUID

/** The cashier sign-in guard: a till the back office holds open on another device blocks this one. */
@RunWith(RobolectricTestRunner::class)
class ActiveTillGuardTest {
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    @Test
    fun tillOpenOnAnotherDeviceIsRefused() {
        val counter = runBlocking { ProvisioningClient().provision(backend.baseUrl, "CAF347") }
        val secondCounter = runBlocking { ProvisioningClient().provision(backend.baseUrl, "FRY463") }
        val cashier = Employee(UUID.randomUUID(), name = "Aina")
        // The cashier opens a till on the first counter, and the drain tells the back office.
        val db = openTestMirror().database
        val outbox = MessageOutbox(db)
        val tills = TillStore(db)
        val now = OffsetDateTime.parse("2025-03-04T09:00:00+08:00")
        // The id supplier gives a new random UUID on every call.
        val till = TillWriter(tills, outbox) { UUID.randomUUID() }
            .openOrResume(cashier, counter.deviceId, counter.storeId, now.toLocalDate(), now)
        runBlocking {
            // Uses the first counter's base URL and token. The drain result is not checked; only
            // its effect on the backend matters.
            SaleDrainCoordinator(outbox, SalesStore(db), tills, ReturnedReceiptStore(db), OkHttpDrainTransport(counter.baseUrl, counter.apiToken), counter.deviceId)
                .drainOnce(drainedAt = now.toString())
        }

        // The same cashier signs in on the second counter.
        val remote = runBlocking { ActiveTillClient(secondCounter.baseUrl, secondCounter.apiToken).lookup(cashier.employeeId) }

        // The expected location is built from the first counter's grant, so the backend must
        // report that device and store by name.
        assertEquals(
            TillOpenDecision.BlockedElsewhere(till.no, OpenTillLocation(counter.deviceName, counter.storeName)),
            CrossDeviceTillGuard.decide(local = null, remote = remote, thisDeviceId = secondCounter.deviceId),
        )
    }
}
