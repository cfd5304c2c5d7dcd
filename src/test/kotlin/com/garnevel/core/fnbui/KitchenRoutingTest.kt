/*
 * Covers kitchen printing in two tests. The first drives KitchenRoutingScreen by test tags: it
 * adds a network printer pointing at an EscPosRecorder, assigns it to the bar kitchen and captures
 * the saved KitchenRouting. It then feeds that routing to a KitchenDispatcher whose spooler opens
 * real TCP connections, and checks which lines reach the recorder. The second gives a
 * PrinterSpooler a connection factory whose first connection fails both send and close, and checks
 * that the next job to the same target still prints. Both tests share one IO scope and the
 * recorder, and stop() ends both after each test.
 */
package com.garnevel.core.fnbui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.PrinterConnectionType
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.Ticket
import com.garnevel.feature.printing.EscPos
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.printer.EscPosRecorder

/**
 * Kitchen routing: a bar printer added on the routing console takes the drinks station, so a
 * ticket's drinks print on it and its hot food, routed nowhere, does not.
 */
@RunWith(RobolectricTestRunner::class)
class KitchenRoutingTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The recorder is started for this test instance, and its address is typed into the printer
     * form below.
     */
    private val barPrinter = EscPosRecorder.start()
    /**
     * The spooler in both tests launches its jobs on this scope. Cancelling it in stop() ends any
     * job still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun stop() {
        scope.cancel()
        barPrinter.stop()
    }

    @Test
    fun drinksCategoryPrintsOnTheBarPrinter() {
        val bar = Kitchen(kitchenId = UUID.randomUUID(), name = "Bar", kitchenType = "DRINKS")
        val hot = Kitchen(kitchenId = UUID.randomUUID(), name = "Hot", kitchenType = "HOT")
        var saved: KitchenRouting? = null
        compose.setContent {
            KitchenRoutingScreen(
                kitchens = listOf(bar, hot),
                initial = KitchenRouting(),
                hasReceiptPrinter = false,
                onTestPrint = { _, _ -> },
                onSave = { saved = it },
                onCancel = {},
                labels = kitchenRoutingLabels(),
            )
        }
        // The steps run in order: open the add form, fill in name and address, confirm, pick a
        // destination under the bar kitchen, then save. performScrollTo comes before each action
        // to bring the control into view in the scrolling form.
        compose.onNodeWithTag("kitchenAddPrinter").performScrollTo().performClick()
        compose.onNodeWithTag("kitchenPrinterName").performScrollTo().performTextInput("Bar printer")
        compose.onNodeWithTag("kitchenPrinterAddress").performScrollTo().performTextInput(barPrinter.address)
        compose.onNodeWithTag("kitchenPrinterAdd").performScrollTo().performClick()
        // The tag combines the kitchen's id with a destination index. The test picks index 0 for
        // the bar kitchen.
        compose.onNodeWithTag("kitchenDest-${bar.kitchenId}-0").performScrollTo().performClick()
        compose.onNodeWithTag("kitchenRoutingSave").performScrollTo().performClick()
        compose.waitForIdle()
        // onSave fills saved. The !! fails at once if Save never called it.
        val routing = saved!!
        assertTrue(routing.isConfigured)
        // The hot kitchen was never assigned, so its destination stays None.
        assertEquals(KitchenDestination.None, routing.destinationFor(hot.kitchenId))

        // Products carry their category's kitchen type.
        val latte = UUID.randomUUID()
        val nasi = UUID.randomUUID()
        // The lookup returns null for any product not in this map.
        val category = mapOf(latte to "DRINKS", nasi to "HOT")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Every dependency is a lambda. There are no server printer configs, the drain is a no-op
        // and the store id is EMPTY_UUID, so the destinations come from the routing the screen
        // saved.
        val dispatcher = KitchenDispatcher(
            prefs = context.getSharedPreferences("kitchen-routing-test", Context.MODE_PRIVATE),
            scope = scope,
            kitchenTypeFor = { category[it] },
            storeId = { EMPTY_UUID },
            fetchKitchens = { listOf(bar, hot) },
            fetchPrinterConfigs = { emptyList() },
            drainKitchenOrders = {},
            now = { OffsetDateTime.now() },
            newId = { UUID.randomUUID() },
            routing = { routing },
            spooler = PrinterSpooler(scope, { target -> TcpPrinterConnection(target.address) }, EscPos.PAPER_CUT),
        )
        // The refresh is awaited so the dispatcher's fetches finish before the ticket is
        // dispatched.
        runBlocking { dispatcher.refresh() }
        val ticketId = UUID.randomUUID()
        val now = OffsetDateTime.now()
        fun line(product: UUID, name: String) = LineItem(
            lineItemId = UUID.randomUUID(), ticketId = ticketId, productId = product,
            quantity = BigDecimal.ONE, unitPrice = BigDecimal("9.50"), description = name,
        )
        val ticket = Ticket(
            ticketId = ticketId, no = "A12", date = LocalDate.now(), timestamp = now,
            items = listOf(line(latte, "Iced latte"), line(nasi, "Nasi lemak")),
        )
        // One entry comes back per ticket line, in ticket order. HOT is listed even though that
        // kitchen prints nowhere.
        val lines = dispatcher.dispatch(ticket, tableNo = null)
        assertEquals(listOf("DRINKS", "HOT"), lines.map { it.kitchenType })

        // Printing happens asynchronously on the scope. The loop polls the recorder every 50 ms,
        // for up to 5 s, until a job arrives.
        val deadline = System.currentTimeMillis() + 5_000
        while (barPrinter.jobs().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // ISO-8859-1 maps each byte to one character, so ASCII text inside the ESC/POS stream can
        // be searched.
        val printed = barPrinter.jobs().joinToString("\n") { String(it.readable, Charsets.ISO_8859_1) }
        assertTrue(printed, printed.contains("Iced latte"))
        assertFalse(printed, printed.contains("Nasi lemak"))
    }

    @Test
    fun aPrinterKeepsPrintingAfterAFailedJobWhoseConnectionWillNotClose() {
        // The first connection fails the send and then fails to close; the next one works.
        val sent = mutableListOf<String>()
        // opened counts the connections the factory makes. opened++ == 0 is true only on the first
        // call, so only the first connection is broken.
        var opened = 0
        fun connection(broken: Boolean) = object : PrinterConnection {
            override val connectionId = "kitchen"
            override val connectionType = PrinterConnectionType.Network
            override suspend fun send(data: ByteArray) {
                if (broken) error("printer went away")
                sent += String(data, Charsets.ISO_8859_1)
            }
            override suspend fun isAvailable() = true
            override suspend fun close() { if (broken) error("socket already reset") }
        }
        val spooler = PrinterSpooler(scope, { connection(broken = opened++ == 0) }, EscPos.PAPER_CUT)
        // This is the model's PrinterConnectionType, written out in full to keep it apart from the
        // imported hardware type.
        val target = PrinterTargetRef(com.garnevel.core.model.PrinterConnectionType.Network, "10.0.0.9:9100")
        // withTimeout caps the test at 5 s in case the spooler hangs on the failed close.
        runBlocking {
            withTimeout(5_000) {
                // The first job fails and the second prints. sent then holds only "second",
                // because a broken connection never appends.
                assertTrue(spooler.print(target, listOf("first".toByteArray())) is PrintOutcome.Failed)
                assertEquals(PrintOutcome.Printed, spooler.print(target, listOf("second".toByteArray())))
            }
        }
        assertEquals(listOf("second"), sent)
    }
}
