/*
 * Drives the dish editor screen with a Compose test rule against two fakes: a local HTTP server
 * that logs every request and keeps posted products, and a host object whose catalogue is rebuilt
 * from an in-memory map. The test types a dish, one group where a single option is picked and one
 * where many can be, saves, then checks the host's catalogue and the request bodies the server
 * got. The server and scope are built with each test instance, and both are shut in stop after the
 * test.
 */
package com.garnevel.core.litemenu

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.Product
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The dish editor's job: a new dish typed with its price, a size variant and an add-on group,
 * then saved. The dish lands in the host's catalogue and the server gets the product and its
 * choices.
 */
@RunWith(RobolectricTestRunner::class)
class DishEditorJobTest {
    @get:Rule
    val compose = createComposeRule()

    private val mapper = ObjectMapper()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; stop cancels the whole
     * scope, so nothing keeps running into the next test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** What the menu server was sent, by method and path, and the products it holds. */
    private val sent = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Keyed "METHOD path"; a second request to the same method and path overwrites the first, so
     * assertions see only the last body.
     */
    private val bodies = ConcurrentHashMap<String, String>()
    private val products = ConcurrentHashMap<String, String>()
    /**
     * Port 0 lets the system pick a free port, read back in connection(); start() inside apply
     * means the server is up as soon as the field is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            sent += exchange.requestMethod to path
            bodies["${exchange.requestMethod} $path"] = body
            // POST /api/products stores and echoes the body under its ProductId; GET
            // /api/products/{id} returns that body, or null for an unknown id, which becomes a 404
            // with an empty body; every other request gets 200 and "{}".
            val reply = when {
                exchange.requestMethod == "POST" && path == "/api/products" ->
                    body.also { products[mapper.readTree(it).path("ProductId").asText()] = it }
                exchange.requestMethod == "GET" && path.startsWith("/api/products/") -> products[path.substringAfterLast('/')]
                else -> "{}"
            }
            val bytes = (reply ?: "").toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private val local = ConcurrentHashMap<UUID, Product>()
    /**
     * Every save or removal rebuilds catalog from the local map, so the catalogue holds only what
     * saveLocal stored.
     */
    private val host = object : LiteMenuHost {
        override val scope = this@DishEditorJobTest.scope
        override val catalog = MutableStateFlow<List<Product>>(emptyList())
        override fun connection() = LiteMenuConnection("http://127.0.0.1:${server.address.port}", "token", OkHttpClient())
        override fun addToCart(product: Product) {}
        override fun loadLocal(id: UUID): Product? = local[id]
        override fun saveLocal(product: Product) { local[product.productId] = product }
        override fun removeLocal(id: UUID) { local.remove(id) }
        override fun onSaved(product: Product) { catalog.value = local.values.toList() }
        override fun onRemoved(id: UUID) { catalog.value = local.values.toList() }
    }

    @After
    fun stop() {
        scope.cancel()
        server.stop(0)
    }

    @Test
    fun addsADishWithAVariantAndAnAddOn() {
        var done = false
        val vm = DishEditorViewModel(host, productId = null, prefillBarcode = null, addToCart = false)
        compose.setContent { DishEditorScreen(vm, host.connection(), onDone = { done = true }) }

        compose.onNodeWithTag("editName").performScrollTo().performTextInput("Iced latte")
        compose.onNodeWithTag("editPrice").performScrollTo().performTextInput("9.50")
        compose.onNodeWithTag("editChoices").performScrollTo().performClick()
        // A size variant: pick one of Small or Large (+1.50).
        compose.onNodeWithTag("choiceAddGroup").performScrollTo().performClick()
        // Tags end in group index, then option index: the new group already has option row 0-0, so
        // only the second option needs choiceAddOption-0.
        compose.onNodeWithTag("choiceGroupName-0").performScrollTo().performTextInput("Size")
        compose.onNodeWithTag("choiceOptionName-0-0").performScrollTo().performTextInput("Small")
        compose.onNodeWithTag("choiceAddOption-0").performScrollTo().performClick()
        compose.onNodeWithTag("choiceOptionName-0-1").performScrollTo().performTextInput("Large")
        compose.onNodeWithTag("choiceOptionPrice-0-1").performScrollTo().performTextInput("1.50")
        // An add-on group: oat milk for 2.00.
        compose.onNodeWithTag("choiceAddAddOn").performScrollTo().performClick()
        compose.onNodeWithTag("choiceGroupName-1").performScrollTo().performTextInput("Extras")
        compose.onNodeWithTag("choiceOptionName-1-0").performScrollTo().performTextInput("Oat milk")
        compose.onNodeWithTag("choiceOptionPrice-1-0").performScrollTo().performTextInput("2.00")
        compose.onNodeWithTag("choicesDone").performScrollTo().performClick()
        // onNodeWithTag throws when no node has the tag, so this line fails the test if the
        // summary is missing after closing the choices.
        compose.onNodeWithTag("editChoicesSummary").performScrollTo()
        compose.onNodeWithTag("editSave").performScrollTo().performClick()
        // Polls up to 10 seconds for onDone, since saving goes through the server on the IO scope.
        compose.waitUntil(10_000) { done }

        val dish = host.catalog.value.single()
        assertEquals("Iced latte", dish.name)
        // compareTo ignores scale; equals would treat 9.50 and 9.5 as different.
        assertEquals(0, BigDecimal("9.50").compareTo(dish.selling))
        val created = mapper.readTree(bodies["POST /api/products"])
        assertEquals("Iced latte", created.path("Name").asText())
        val choices = mapper.readTree(bodies["PUT /api/lite/online-shop/menu/${dish.productId}/choices"]).path("Choices")
        // The Size group was added with choiceAddGroup and goes out as One, the extras added with
        // choiceAddAddOn as Many.
        assertEquals(listOf("Size" to "One", "Extras" to "Many"), choices.map { it.path("Name").asText() to it.path("Kind").asText() })
        assertEquals(listOf("Small", "Large"), choices[0].path("Options").map { it.path("Name").asText() })
        assertEquals(0, BigDecimal("1.50").compareTo(choices[0].path("Options")[1].path("Price").decimalValue()))
        assertEquals("Oat milk", choices[1].path("Options")[0].path("Name").asText())
        // The list of every recorded request is the failure message, so a missing PUT shows what
        // was sent instead.
        assertTrue(sent.toString(), ("PUT" to "/api/lite/online-shop/menu/${dish.productId}") in sent)
    }
}
