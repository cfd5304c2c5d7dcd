/*
 * Drives the waiter mode's Compose screens under Robolectric, with a paused main looper, against a
 * test backend started by StandIns in the same JVM. Each test chains setUp, signIn and
 * seatAndOrder as far as it needs, then taps tagged nodes and checks both the screen and the rows
 * the app has synced into backend.state. HTTP work runs on real threads while the looper moves
 * only when idled. So every step goes through settleUntil, which alternates idling the looper and
 * the composition with short real sleeps until a condition holds. counterCall acts as a second
 * paired device, so tests can create server state the handheld must pick up.
 */
package com.garnevel.feature.waiter

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.retail.lite.RetailApp
import com.garnevel.retail.lite.host.CombinedWaiterActivity
import com.garnevel.retail.lite.host.WaiterLiteMode
import com.garnevel.retail.lite.host.WaiterMode
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The waiter's jobs from its launcher activity in the retail app (CombinedWaiterActivity, the
 * waiter mode's), against the backend stand-in: pairing with a setup link, PIN sign-in and
 * switching waiter, the floor and a takeaway, seating a table, ordering and sending to the
 * kitchen, the bill, moving and freeing a table, and settings.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = RetailApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w411dp-h891dp",
)
class WaiterJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val standIn = StandIns.startBackend()
    /**
     * The same object viewed as BackendStandIn, for its state and base URL; the cast fails if
     * startBackend returns another kind.
     */
    private val backend = standIn as BackendStandIn

    @get:Rule
    val compose = createAndroidComposeRule<CombinedWaiterActivity>()

    @After
    fun tearDown() {
        StandIns.stop(standIn)
        // The mode's container outlives the test's application; the next test builds its own.
        val held = WaiterMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(WaiterLiteMode) as? WaiterContainer)?.scope?.cancel()
        held.set(WaiterLiteMode, null)
    }

    @Test
    fun setupLinkPairsTheDevice() {
        setUp()
        // The setup code from the link is marked used on the backend once pairing goes through.
        assertTrue(backend.state.setupCodes.getValue("WTR937").used)
        assertTrue(shown(hasText("Waiter Handheld", substring = true)))
    }

    @Test
    fun aWrongPinIsRefusedThenWaitersSignInAndSwitch() {
        setUp()
        // A PIN the test backend does not know.
        pin("123123")
        settleUntil { shown(hasText("PIN not recognised")) }
        pin("333333")
        settleUntil { shown(hasTestTag("floorScreen")) }
        assertTrue(shown(hasText("Chong Mei Ling")))
        // Switching waiter returns to the PIN pad, where a second PIN brings up that waiter's
        // name.
        tap("floorSwitchWaiter")
        settleUntil { shown(hasTestTag("pinScreen")) }
        pin("222222")
        settleUntil { shown(hasText("Ben Tan")) }
    }

    @Test
    fun fiveWrongPinsLockThePad() {
        setUp()
        repeat(5) {
            pin("123123")
            // Either message is accepted, since the fifth wrong PIN may show the lock instead of
            // the refusal.
            settleUntil { shown(hasText("PIN not recognised")) || shown(hasText("PIN locked")) }
        }
        settleUntil { shown(hasText("PIN locked")) }
        // The locked pad takes no PIN, not even the right one.
        pin("333333")
        // A fixed wait rather than settleUntil, because the check is that nothing changes.
        settle(1_000)
        assertTrue(shown(hasTestTag("pinScreen")) && !shown(hasTestTag("floorScreen")))
    }

    @Test
    fun theFloorShowsAnotherDevicesSessionAndATakeawayPrintsItsBill() {
        // The counter asks for the takeaway table; its JSON reply is kept so DiningTableId can be
        // read from it later.
        val takeaway = counterCall("POST", "/api/fnb/takeaway-table", "")
        // The counter opens an ordered session for three before the handheld signs in, so the
        // floor must load it from the server.
        counterCall(
            "POST", "/api/table-sessions",
            """{"TableSessionId":"5e000000-0000-4000-8000-000000000001","DiningTableId":"d7000000-0000-4000-8000-000000000004",""" +
                """"Status":"Ordered","Patrons":3,"Timestamp":"${java.time.OffsetDateTime.now()}"}""",
        )
        signIn()
        settleUntil { shown(hasTestTag("table-P2")) }
        // hasAncestorTag ties the status text to the tile it sits in.
        settleUntil { shown(hasText("Status ordered") and hasAncestorTag("table-T4")) }
        assertTrue(shown(hasText("Status available") and hasAncestorTag("table-T1")))
        tap("floorTakeaway")
        tap("takeawayNew")
        // The first dish starts the takeaway: a session on the takeaway table, with a call number.
        tap("product-Mee Goreng")
        val takeawayId = backend.state.mapper.readTree(takeaway).path("DiningTableId").asText()
        // The session is synced only after the first dish is added, so this waits for it on the
        // backend.
        settleUntil { backend.state.syncedRows("TableSession").any { it.path("DiningTableId").asText() == takeawayId } }
        val session = backend.state.syncedRows("TableSession").single { it.path("DiningTableId").asText() == takeawayId }
        // The first takeaway gets call number 001, padded to three digits.
        assertEquals("001", session.path("CallNo").asText())
        // A takeaway prints its own bill on the handheld.
        tap("printBill")
        settleUntil { shown(hasTestTag("floorScreen")) }
        assertTrue(StandIns.printed().contains("Bill slip"))
        assertTrue(StandIns.printed().contains("1x Mee Goreng"))
    }

    @Test
    fun seatingGuestsStoresTheSessionOnTheServer() {
        signIn()
        tap("table-T2")
        settleUntil { shown(hasTestTag("seatSheet-T2")) }
        // Picks three guests, so the synced row must record 3 as Patrons.
        tap("seatPatrons-3")
        tap("seatConfirm")
        settleUntil { shown(hasTestTag("orderScreen")) }
        // single fails if seating wrote more than one session.
        val session = backend.state.syncedRows("TableSession").single()
        assertEquals("d7000000-0000-4000-8000-000000000002", session.path("DiningTableId").asText())
        assertEquals("Seated", session.path("Status").asText())
        assertEquals(3, session.path("Patrons").asInt())
    }

    @Test
    fun anOrderWithOptionsGoesToTheKitchenAndALineIsRecalled() {
        seatAndOrder("T3")
        tap("product-Mee Goreng")
        tap("product-Kopi")
        settleUntil { shown(hasText("Iced")) }
        // Kopi opens an options sheet; Iced and the extra-shot add-on are chosen before
        // confirming.
        tapNode(hasText("Iced"))
        tapNode(hasText("Extra shot", substring = true))
        tap("optionsConfirm")
        settleUntil { shown(hasTestTag("line-Mee Goreng")) }
        tap("sendToKitchen")
        settleUntil { shown(hasText("Sent to kitchen")) }
        // Two lines, both flagged as sent, under one ticket with one kitchen order row per line,
        // and the session moves to Ordered.
        val lines = backend.state.syncedRows("LineItem")
        assertEquals(2, lines.size)
        assertTrue(lines.all { it.path("IsSentToKitchen").asBoolean() })
        assertEquals(1, backend.state.syncedRows("Ticket").size)
        assertEquals(2, backend.state.syncedRows("KitchenOrder").size)
        assertEquals("Ordered", backend.state.syncedRows("TableSession").single().path("Status").asText())
        assertTrue(StandIns.printed().contains("Mee Goreng"))
        // Recall the noodles: the kitchen gets a cancellation docket and the line is unsent again.
        tap("line-Mee Goreng")
        tap("recallConfirm")
        settleUntil { shown(hasText("Item recalled", substring = true)) }
        // The recall adds a row rather than removing one, so the count goes from 2 to 3.
        assertEquals(3, backend.state.syncedRows("KitchenOrder").size)
    }

    @Test
    fun aWatchedDishPromptsBeforeGoingOverItsStock() {
        seatAndOrder("T1")
        tap("product-Roti Canai")
        tap("product-Roti Canai")
        settleUntil { shown(hasTestTag("line-Roti Canai")) }
        // The third Roti Canai would go past the watched stock, so the prompt appears before the
        // line is added.
        tap("product-Roti Canai")
        settleUntil { shown(hasTestTag("stockPrompt")) }
        tap("stockAddAnyway")
        // Adding anyway still counts the third item.
        settleUntil { shown(hasText("Items 3")) }
    }

    @Test
    fun theBillIsRequestedAndTheTableMoved() {
        seatAndOrder("P1")
        tap("product-Roti Canai")
        tap("sendToKitchen")
        settleUntil { shown(hasText("Sent to kitchen")) }
        tap("requestBill")
        settleUntil { shown(hasTestTag("floorScreen")) }
        // Requesting the bill sets the session to CheckRequested and returns to the floor.
        assertEquals("CheckRequested", backend.state.syncedRows("TableSession").single().path("Status").asText())
        // The floor reloads on return and shows the request, then the table opens its order.
        settleUntil { shown(hasText("Status check requested") and hasAncestorTag("table-P1")) }
        tap("table-P1")
        tap("moveTable")
        tap("moveTo-P2")
        settleUntil { shown(hasTestTag("floorScreen")) }
        // Moving keeps the single session and changes only its DiningTableId.
        assertEquals("d7000000-0000-4000-8000-000000000006", backend.state.syncedRows("TableSession").single().path("DiningTableId").asText())
    }

    @Test
    fun aSeatingWithoutLinesIsCancelled() {
        seatAndOrder("T4")
        // The seating has no lines, so freeing the table cancels it and the session ends as
        // Available.
        tap("orderFreeTable")
        tap("freeConfirm")
        settleUntil { shown(hasTestTag("floorScreen")) }
        assertEquals("Available", backend.state.syncedRows("TableSession").single().path("Status").asText())
    }

    @Test
    fun settingsRefuseABadUrlPrintATestSlipSyncAndUnpair() {
        signIn()
        tap("floorSettings")
        // A value that is not a URL is refused on save, with a message.
        type("settingsServerUrl", "not a url")
        tap("settingsSave")
        settleUntil { shown(hasText("Enter a valid URL", substring = true)) }
        tap("settingsTestPrint")
        settleUntil { shown(hasTestTag("settingsPrinterStatus")) }
        // The test slip's text reaches the recorded printer output.
        assertTrue(StandIns.printed().contains("Waiter"))
        tap("settingsSyncNow")
        settleUntil { shown(hasText("Items synced (15)")) }
        // Unpairing wipes the device and goes back to setup.
        tap("settingsResetDevice")
        tapNode(hasText("Confirm unpair"))
        settleUntil { shown(hasTestTag("provisionUrl")) }
    }

    /**
     * Pairs the device through the setup link and stops at the PIN pad; each test calls it first,
     * either directly or through signIn.
     */
    private fun setUp() {
        // The launch gate waits 2.5 s for the host's first update check, which nothing runs here.
        compose.mainClock.advanceTimeBy(3_000)
        settleUntil { shown(hasTestTag("provisionUrl")) }
        // The link points at the test backend's own base URL, so pairing talks to it.
        type("provisionUrl", "${backend.baseUrl}/setup?code=WTR937")
        tap("btnConnect")
        settleUntil { shown(hasTestTag("btnConfirmProvision")) }
        tap("btnConfirmProvision")
        settleUntil { shown(hasTestTag("btnStart")) }
        tap("btnStart")
        settleUntil { shown(hasTestTag("pinScreen")) }
    }

    /**
     * A known waiter's PIN, which leaves the app on the floor.
     */
    private fun signIn() {
        setUp()
        pin("333333")
        settleUntil { shown(hasTestTag("floorScreen")) }
    }

    /** Seats two guests at [table] and waits for its order screen with the menu. */
    private fun seatAndOrder(table: String) {
        signIn()
        tap("table-$table")
        tap("seatConfirm")
        settleUntil { shown(hasTestTag("product-Mee Goreng")) }
    }

    /**
     * One client for the counter's calls; the app under test makes its own.
     */
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    /** The counter (CAF347), paired once: another device of the store. */
    private val counterToken by lazy {
        // Provisions with the counter's setup code on first use and keeps the apiToken from the
        // reply. Being lazy, it pairs a second device only in tests that call counterCall.
        http.newCall(
            Request.Builder().url("${backend.baseUrl}/api/pos-devices/provision")
                .post("""{"setupCode":"CAF347","appTier":"Lite"}""".toRequestBody(json)).build(),
        ).execute().use { backend.state.mapper.readTree(it.body!!.string()).path("apiToken").asText() }
    }

    /** A call the counter makes to the stand-in. */
    private fun counterCall(method: String, path: String, body: String): String {
        // Sends the body as JSON with the counter's token and returns the reply body. A reply
        // without a body fails on the !!, and the status code is not checked.
        return http.newCall(
            Request.Builder().url(backend.baseUrl + path)
                .header("Authorization", "Bearer $counterToken")
                .method(method, body.toRequestBody(json)).build(),
        ).execute().use { it.body!!.string() }
    }

    private fun hasAncestorTag(tag: String) = androidx.compose.ui.test.hasAnyAncestor(hasTestTag(tag))

    /**
     * Each digit is tapped on its own pin- key, in order.
     */
    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    /**
     * Waits for the tagged node before tapping, since screens appear only once the looper and HTTP
     * work have moved on.
     */
    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        tapNode(hasTestTag(tag))
    }

    private fun tapNode(matcher: SemanticsMatcher) {
        settleUntil { shown(matcher) }
        // Takes the first match in the unmerged tree. Scrolling is tried first and its failure
        // ignored, as a node outside a scrollable container cannot scroll.
        val node = compose.onAllNodes(matcher, useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        // A short settle lets the click's effects start before the next step.
        settle(150)
    }

    private fun type(tag: String, text: String) {
        settleUntil { shown(hasTestTag(tag)) }
        // Only nodes with a text action count, so a tagged wrapper is skipped; the new text
        // replaces what is there.
        compose.onAllNodes(hasSetTextAction() and hasTestTag(tag))[0].performTextReplacement(text)
        settle(100)
    }

    /**
     * The unmerged tree lets text inside a merged node match on its own.
     */
    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // Measured in real time, since the HTTP work runs on real threads; on timeout the
        // semantics tree is dumped into the failure.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting on the screen:\n" + compose.onRoot(useUnmergedTree = true).printToString())
            }
            settle(40)
        }
    }

    /**
     * Runs at least one round. A round drains the main looper, waits for Compose to idle and
     * sleeps 20 ms of real time. It then moves the paused looper's clock 20 ms so delayed tasks
     * run. Rounds repeat until ms of real time has passed.
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }
}
