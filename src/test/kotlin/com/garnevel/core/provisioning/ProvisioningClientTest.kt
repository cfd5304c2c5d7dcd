/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path. The handler
 * records each request's path and body and replies with the status and body last set through
 * answer. Each test sets a reply, redeems a code with a fresh ProvisioningClient for the chosen
 * tier, and checks the grant returned or the exception thrown. failure catches the expected
 * exception type and rejects any other. The last test exercises ProvisionAttemptIdentity alone,
 * without the server.
 */
package com.garnevel.core.provisioning

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/**
 * Redeeming a setup code against a loopback server: what a good code's grant yields, and how a
 * wrong, refused or missing code surfaces.
 */
class ProvisioningClientTest {
    private lateinit var server: HttpServer
    private lateinit var origin: String
    /**
     * status and reply are read by the handler on each request, so a test changes the answer just
     * by calling answer.
     */
    private var status = 200
    private var reply = ""
    private val requests = mutableListOf<String>()

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; origin is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString()
            val bytes = reply.toByteArray()
            // A length of -1 tells the JDK server there is no body, so an empty reply goes out as
            // headers only.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private fun answer(code: Int, body: String) {
        status = code
        reply = body
    }

    /**
     * Interpolates baseUrl straight into the JSON, so an empty string sends a grant whose server
     * field is empty.
     */
    private fun grant(baseUrl: String) = """
        {"apiToken":"tok-1","baseUrl":"$baseUrl","deviceId":"${UUID(1, 2)}","deviceName":"Till 1",
         "deviceNo":"D1","storeId":"${UUID(3, 4)}","storeCode":"S1","storeName":"Main",
         "organizationName":"Demo Shop","terminalMode":"Retail","language":"en","country":"MY",
         "accountNo":"A-100","tenantStatus":"Seeded"}
    """.trimIndent()

    private fun redeem(tier: AppTier = AppTier.Lite, base: String = origin, code: String = "AB12CD") =
        runBlocking { ProvisioningClient(appTier = tier).provision(base, code) }

    /**
     * Returns the thrown exception when it is a T; any other throwable becomes an AssertionError
     * that names both types; no throw at all calls fail. The final throw is only there for the
     * return type.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw AssertionError("expected ${T::class.simpleName}, got $e", e)
        }
        fail("expected ${T::class.simpleName}")
        throw IllegalStateException()
    }

    @Test
    fun goodCodeYieldsTheGrantWithTheServerTakenFromTheSetupOrigin() {
        // A grant naming no server, or a loopback one, gets the origin the code was redeemed at.
        for (named in listOf("", "http://localhost:8080", "http://127.0.0.1:5000", "http://[::1]:5000", "http://0.0.0.0")) {
            answer(200, grant(named))
            // named is the assertion message, so a failure shows which server value broke.
            assertEquals(named, origin, redeem().baseUrl)
        }
        // A routable server is kept, without its trailing slash.
        answer(200, grant("https://shop.example.com/"))
        val result = redeem()
        assertEquals("https://shop.example.com", result.baseUrl)
        assertEquals("tok-1", result.apiToken)
        assertEquals(UUID(1, 2), result.deviceId)
        assertEquals("A-100", result.accountNo)
        // A setup origin typed with a trailing slash reaches the same endpoint and stands in as is.
        answer(200, grant(""))
        // Cleared so that single() proves the redemption made exactly one request.
        requests.clear()
        // The returned server is the origin without the trailing slash that was typed.
        assertEquals(origin, redeem(base = "$origin/").baseUrl)
        // The request text is passed as the message, so a failure shows what was actually sent.
        assertTrue(requests.single(), requests.single().startsWith("/api/pos-devices/provision {"))
        assertTrue(requests.single(), requests.single().contains("\"setupCode\":\"AB12CD\""))
    }

    @Test
    fun wrongCodeIsRefused() {
        answer(401, """{"message":"Unknown setup code"}""")
        assertEquals("Unknown setup code", failure<IllegalStateException> { redeem() }.message)
        // The same 401 surfaces as FullSetupCodeRejected for the Full tier, rather than the Lite
        // tier's plain IllegalStateException.
        failure<FullSetupCodeRejected> { redeem(AppTier.Full) }
        // Too many wrong codes lock the tries for the time the server names, else for ten minutes.
        answer(429, """{"retryAfterSec":30}""")
        assertEquals(30, failure<SetupCodeTooManyAttempts> { redeem() }.retryAfterSec)
        answer(429, "")
        // An empty 429 body falls back to 600 seconds.
        assertEquals(600, failure<SetupCodeTooManyAttempts> { redeem() }.retryAfterSec)
    }

    @Test
    fun refusalsAreTypedOnlyByAKnownCode() {
        answer(409, """{"code":"CounterTypeMismatch","message":"This code opens a waiter"}""")
        assertEquals("This code opens a waiter", failure<ProvisionCounterTypeMismatch> { redeem() }.message)

        // The code is sent in lower case and still maps to KdsCode; the refusal also carries the
        // status and terminalMode from the reply.
        answer(403, """{"code":"kdscode","message":"A kitchen display code","terminalMode":"Kds"}""")
        val refused = failure<ProvisionRefused> { redeem() }
        assertEquals(ProvisionRefusalCode.KdsCode, refused.code)
        assertEquals("A kitchen display code", refused.message)
        assertEquals("Kds", refused.terminalMode)
        assertEquals(403, refused.httpStatus)

        // A missing or unknown code is no typed refusal; the cloud's message still comes through.
        for (body in listOf("""{"message":"Not today"}""", """{"code":"Bogus","message":"Not today"}""")) {
            answer(400, body)
            val error = failure<IllegalStateException> { redeem() }
            // A bare IllegalStateException, not the ProvisionRefused subtype.
            assertTrue(error !is ProvisionRefused)
            assertEquals("Not today", error.message)
        }
    }

    @Test
    fun equivalentSetupsShareOneAttemptIdentity() {
        val identity = ProvisionAttemptIdentity.of("https://shop.example.com", "AB12CD")
        // The identity is 64 lowercase hex characters.
        assertTrue(identity, identity.matches(Regex("[0-9a-f]{64}")))
        // Surrounding spaces, host case, the default port 443, a trailing slash, code case and a
        // hyphen in the code all give the same identity.
        assertEquals(identity, ProvisionAttemptIdentity.of(" https://SHOP.example.com:443/ ", "ab12-cd"))
        assertNotEquals(identity, ProvisionAttemptIdentity.of("https://shop.example.com", "AB12CE"))
        // A different code or a non-default port gives a different identity.
        assertNotEquals(identity, ProvisionAttemptIdentity.of("https://shop.example.com:8443", "AB12CD"))
    }
}
