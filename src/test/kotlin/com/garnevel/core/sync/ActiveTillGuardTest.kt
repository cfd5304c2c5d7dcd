package com.garnevel.core.sync

import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.OpenTillLocation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The cashier sign-in guard: a till the back office holds open on another device blocks this one. */
@RunWith(RobolectricTestRunner::class)
class ActiveTillGuardTest {

    @Test
    fun tillOpenOnAnotherDeviceIsRefused() {
        val cashierId = UUID.randomUUID()
        val thisDevice = UUID.randomUUID()
        val otherDevice = UUID.randomUUID()
        val answer = """
            {"found":true,"salesTillId":"${UUID.randomUUID()}","no":"T-20250304-02","deviceId":"$otherDevice",
             "storeId":"${UUID.randomUUID()}","deviceName":"Counter 2","branchName":"Jalan Alor"}
        """.trimIndent()
        LoopbackServer { LoopbackServer.Reply(200, "application/json", answer.toByteArray()) }.use { backend ->
            val remote = runBlocking { ActiveTillClient(backend.baseUrl, "device-token").lookup(cashierId) }

            assertEquals("/api/sales-tills/active?cashierId=$cashierId", backend.requests.single().pathAndQuery)
            assertEquals(
                TillOpenDecision.BlockedElsewhere("T-20250304-02", OpenTillLocation("Counter 2", "Jalan Alor")),
                CrossDeviceTillGuard.decide(local = null, remote = remote, thisDeviceId = thisDevice),
            )
        }
    }
}
