/*
 * Renders SetupScreen in a Compose rule around a real SetupCodeViewModel whose default server is a
 * loopback HttpServer. That server answers every provision request with 401 and a JSON message.
 * The test checks that the setup title from resources is shown, types a code into the field tagged
 * provisionUrl and taps btnConnect. Once the view model is idle with an error, the server's
 * message must appear on screen.
 */
package com.garnevel.core.setupui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.garnevel.core.provisioning.InMemorySecureStore
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device that was never set up opens on the setup screen, and a refused code shows why. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The same string feeds the server body and the final assertion, so what shows on screen must
     * be the server's own text.
     */
    private val refusal = "This setup code is not valid or has already been used."
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every request gets the same 401, with no Content-Type header.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/pos-devices/provision") { exchange ->
            val bytes = """{"message":"$refusal"}""".toByteArray()
            // Status 401 with the message body is the refusal the screen has to explain.
            exchange.sendResponseHeaders(401, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() {
        scope.cancel()
        server.stop(0)
    }

    @Test
    fun newDeviceShowsSetupAndARefusedCodeShowsTheReason() {
        val store = ProvisioningStore(InMemorySecureStore())
        val vm = SetupCodeViewModel(
            scope = scope,
            client = ProvisioningClient(),
            store = store,
            defaultServerUrl = "http://127.0.0.1:${server.address.port}",
            acceptedModes = setOf("Coffee"),
            onConfirmed = { _, _ -> "" },
        )
        compose.setContent {
            // collectAsState recomposes the screen on every state emission, so the error reaches
            // the UI.
            val state by vm.state.collectAsState()
            // The trailing lambda is left empty; nothing in this test depends on it.
            SetupScreen(brand = "Coffee", state = state, vm = vm) {}
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        compose.onNodeWithText(context.getString(R.string.setup_device_setup)).assertIsDisplayed()

        compose.onNodeWithTag("provisionUrl").performTextInput("ACD467")
        compose.onNodeWithTag("btnConnect").performClick()
        // Polls up to 10 s. Requiring !busy as well keeps the text assertion from running while a
        // request is still in flight.
        compose.waitUntil(10_000) { vm.state.value.error.isNotEmpty() && !vm.state.value.busy }
        compose.onNodeWithText(refusal).assertIsDisplayed()
    }
}
