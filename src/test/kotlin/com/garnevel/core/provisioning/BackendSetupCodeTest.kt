/*
 * Starts a backend server for each test instance, redeems setup codes against it with a
 * ProvisioningClient, and stops the server after each test.
 */
package com.garnevel.core.provisioning

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.backend.BackendStandIn

/**
 * The setup job against the backend stand-in: a seeded setup code redeemed through
 * [ProvisioningClient] gives credentials that the same server accepts; a wrong or spent code is
 * refused.
 */
class BackendSetupCodeTest {
    private val backend = BackendStandIn.start()
    private val client = ProvisioningClient()

    @After
    fun stop() = backend.stop()

    /**
     * Returns the IllegalStateException that provision throws; if provision returns instead, fail
     * throws, and the final throw is there only to satisfy the return type.
     */
    private fun refused(code: String): IllegalStateException {
        try {
            runBlocking { client.provision(backend.baseUrl, code) }
        } catch (e: IllegalStateException) {
            return e
        }
        fail("setup code $code was accepted")
        throw IllegalStateException()
    }

    @Test
    fun goodCodeGivesWorkingCredentials() {
        val grant = runBlocking { client.provision(backend.baseUrl, "CAF347") }
        assertEquals(backend.baseUrl, grant.baseUrl)
        assertEquals(UUID.fromString("d1000000-0000-4000-8000-000000000001"), grant.deviceId)
        assertEquals("Coffee", grant.terminalMode)
        assertTrue(grant.apiToken.isNotBlank())
        // The token from the grant must be accepted by the same server.
        val who = runBlocking { client.whoAmI(grant.baseUrl, grant.apiToken) }
        assertEquals(listOf(grant.storeId), who.stores.map { it.storeId })
        assertEquals("MY", who.country)
    }

    @Test
    fun wrongOrSpentCodeIsRefused() {
        assertTrue(refused("XXX999").message!!.contains("not valid"))
        // The first redemption spends the code, so the second one must be refused.
        runBlocking { client.provision(backend.baseUrl, "FRY463") }
        refused("FRY463")
    }
}
