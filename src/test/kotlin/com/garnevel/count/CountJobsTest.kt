/*
 * Runs the count app end to end from MainActivity under Robolectric with a paused main looper,
 * against a backend started before the activity rule. Tests work only through the UI: test tags
 * and text, digit taps, and key events that imitate a wedge scanner. Their checks read the rows
 * the backend received. Most tests go through setUp, then PIN sign-in, then a mode and session
 * screen. shareCount posts rows over HTTP as another device of the store would. settle and
 * settleUntil alternate real sleeps, which let HTTP threads finish, with draining the paused
 * looper and Compose. tearDown clears the process-wide HandheldRuntime container by reflection so
 * the next test starts fresh.
 */
package com.garnevel.count

import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.wire.encodeTerminalSyncBatch
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
 * The count app's jobs from its launcher activity, against the backend stand-in: set up with a
 * setup link, PIN sign-in, start, session setup, counting, held counts and their posting, the
 * posted progress, settings and the drain.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = CountApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
/**
 * The qualifiers fix a 360 by 800 dp screen, so what scrolls and what fits stays the same from run
 * to run.
 */
class CountJobsTest {
    // Started before the activity rule, so the app can be pointed at it from its first screen.
    private val backend = BackendStandIn.start()

    /**
     * Launches MainActivity before each test body runs.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        // The backend is stopped before the container is cleared.
        backend.stop()
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = HandheldRuntime::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(HandheldRuntime) as? com.garnevel.count.di.AppContainer)?.scope?.cancel()
        held.set(HandheldRuntime, null)
    }

    @Test
    fun setupLinkProvisionsTheDevice() {
        setUp()
        // Setup must mark the code used on the backend and land on the PIN screen.
        assertTrue(backend.state.setupCodes.getValue("CNT769").used)
        assertTrue(shown(hasTestTag("pinScreen")))
    }

    @Test
    fun aWrongPinIsRefusedAndARightOneSignsIn() {
        setUp()
        // A PIN the backend does not recognise.
        pin("123123")
        settleUntil { shown(hasText("PIN not recognised")) }
        // The device still holds issued tokens after the refused PIN.
        assertTrue(backend.state.tokens.isNotEmpty())
        pin("111111")
        settleUntil { shown(hasTestTag("modeNow")) }
        // The header shows the store and the signed-in employee together.
        assertTrue(shown(hasText("Demo Kopitiam Bangsar . Aisyah Rahman")))
    }

    @Test
    fun startResumesTheStockTakeInProgress() {
        // A count shared from another device for a close three days back, which start offers to
        // continue.
        val closing = LocalDate.now().minusDays(3)
        shareCount(closing, "5")
        signIn()
        // Continuing joins the stock take in progress instead of opening a new one.
        tap("progressContinue")
        settleUntil { shown(hasTestTag("sessionJoining")) }
        assertTrue(shown(hasText("Session counting for", substring = true)))
    }

    @Test
    fun sessionSetupTakesAStoreLocationAndStartsTheCount() {
        signIn()
        // The late mode needs no store-closed toggle before its location list.
        tap("modeLate")
        settleUntil { shown(hasTestTag("location-Backroom")) }
        tap("location-Backroom")
        tap("sessionStart")
        settleUntil { shown(hasTestTag("countSession")) }
        assertTrue(shown(hasText("Backroom", substring = true) and hasTestTag("countSession")))
    }

    @Test
    fun aWedgeScanIsCountedDrainedAndSharedCountsShowBeside() {
        // Another device's count for today's close, shared before this device starts.
        shareCount(LocalDate.now(), "4")
        startCount("modeNow")
        scan("9556001000019")
        keypad("1", "5")
        // Two rows are expected: the shared one and the one counted here.
        settleUntil { backend.state.syncedRows("StockTake").size == 2 }
        // single() fails unless exactly one row has this product code.
        val mine = backend.state.syncedRows("StockTake").single { it.path("ProductCode").asText() == "9556001000019" }
        // The keypad digits 1 and 5 give 15.
        assertEquals("15", mine.path("CountedUnit").asText())
        // The other device's beans show in the list with this device's water.
        settleUntil { shown(hasTestTag("counted-9556001000033")) }
        assertTrue(shown(hasTestTag("counted-9556001000019")))
    }

    @Test
    fun aSearchedProductIsCountedOnTheKeypadTape() {
        startCount("modeLate")
        tap("openSearch")
        type("searchTerm", "chips")
        tap("searchResult-0")
        // 12 + 5 - 3 on the tape.
        keypad("1", "2", "plus", "5", "plus", "3", "minus")
        settleUntil { backend.state.syncedRows("StockTake").isNotEmpty() }
        // Only one row is expected, since nothing was shared in this test.
        val counted = backend.state.syncedRows("StockTake").single()
        assertEquals("Potato Chips 60g", counted.path("Name").asText())
        // 12 + 5 − 3 on the tape gives 14.
        assertEquals("14", counted.path("PhysicalCount").asText())
    }

    @Test
    fun aProductCountedEarlierInTheJoinedStockTakeIsAddedToAfterTheOverlapSheet() {
        // A shared count of 5 for the same product, three days back, in the stock take this test
        // joins.
        shareCount(LocalDate.now().minusDays(3), "5")
        signIn()
        tap("progressContinue")
        // Joined as a count taken now: the store must be closed.
        tap("sessionStoreClosed")
        tap("location-Backroom")
        tap("sessionStart")
        settleUntil { shown(hasTestTag("scanReady")) }
        scan("9556001000033")
        keypad("2")
        // The product counted here was already counted in the joined take, so the overlap sheet
        // appears.
        settleUntil { shown(hasTestTag("overlapSheet")) }
        tap("overlapAdd")
        tap("overlapConfirm")
        settleUntil { backend.state.syncedRows("StockTake").size == 2 }
        // This device's row is found by the signed-in employee's name in TakenBy.
        val mine = backend.state.syncedRows("StockTake").single { it.path("TakenBy").asText() == "Aisyah Rahman" }
        // This device's row holds its own 2; the shared 5 stays in the other row.
        assertEquals("2", mine.path("CountedUnit").asText())
    }

    @Test
    fun anEarlyCountIsHeldUntilPostedOrDiscarded() {
        // An early-mode count is held on the device instead of being sent.
        startCount("modeEarly")
        scan("9556001000026")
        keypad("3")
        settleUntil { shown(hasText("Saved 3")) }
        tap("countFinish")
        tap("countFinishConfirm")
        // Finishing returns to the PIN screen.
        settleUntil { shown(hasTestTag("pinScreen")) }
        // Held: nothing reached the back office.
        assertTrue(backend.state.syncedRows("StockTake").isEmpty())
        pin("111111")
        // After sign-in, a banner offers the held counts.
        settleUntil { shown(hasTestTag("heldBanner")) }
        tap("heldBanner")
        settleUntil { shown(hasTestTag("heldDiscard-0")) }
        tap("heldDiscard-0")
        tap("heldDiscardConfirm")
        // Discarding the only held count leaves the empty state.
        settleUntil { shown(hasTestTag("heldEmpty")) }
    }

    @Test
    fun aReadyHeldCountIsPostedAfterItsCheck() {
        // Counted yesterday for yesterday's close in early mode: held, and postable today.
        signIn()
        tap("modeEarly")
        val yesterday = LocalDate.now().minusDays(1)
        // The picker's label for yesterday, built from the capitalised English weekday and month
        // names: "Weekday, Month day, year".
        val day = "${yesterday.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }}, " +
            "${yesterday.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${yesterday.dayOfMonth}, ${yesterday.year}"
        // Both the counted-at date and the close are set to yesterday, each confirmed with
        // "Session OK".
        for (picker in listOf("countedAtDate", "closePick")) {
            tap(picker)
            settleUntil { shown(hasText(day)) }
            tapNode(hasText(day))
            tapNode(hasText("Session OK"))
        }
        tap("location-Backroom")
        tap("sessionStart")
        scan("9556001000019")
        keypad("6")
        settleUntil { shown(hasText("Saved 6")) }
        tap("countFinish")
        tap("countFinishConfirm")
        pin("111111")
        tap("heldBanner")
        // Posts the first held count; its check screen shows a post line before the post button.
        tap("heldPost-0")
        settleUntil { shown(hasTestTag("postLine")) }
        tap("postButton")
        settleUntil { shown(hasTestTag("postDone")) }
        val posted = backend.state.syncedRows("StockTake").single()
        // The closing date the backend stored is turned back into a LocalDate and must be
        // yesterday.
        assertEquals(yesterday.toString(), LocalDate.ofEpochDay(posted.path("ClosingDate").asLong() - 719_162L).toString())
        // The held 6 arrives as the physical count.
        assertEquals("6", posted.path("PhysicalCount").asText())
    }

    @Test
    fun thePostedScreenFollowsAFinishedCountToTheBackOffice() {
        startCount("modeLate")
        scan("9556001000033")
        keypad("2")
        settleUntil { backend.state.syncedRows("StockTake").isNotEmpty() }
        tap("countFinish")
        tap("countFinishConfirm")
        // Waits for both the posted screen and its progress line, since the screen can show before
        // the count reaches it.
        settleUntil { shown(hasTestTag("postedScreen")) && shown(hasText("Step counted: 1.")) }
        assertTrue(shown(hasText("Posted")))
    }

    @Test
    fun settingsRefuseAnAddressThatIsNoUrlKeepAGoodOneSetTheLanguageAndResetTheDevice() {
        signIn()
        tap("khaidAccount")
        tap("settingsLink")
        // Text that is no URL must be refused with the validation message.
        type("settingsServerUrl", "not a url")
        tap("settingsSave")
        settleUntil { shown(hasText("Enter a valid URL (including http:// or https://).")) }
        // The backend's own address is accepted and saved.
        type("settingsServerUrl", backend.baseUrl)
        tap("settingsSave")
        settleUntil { shown(hasText("Saved. Lookups and sync now use this URL.")) }
        tap("lang-ms")
        // The Malay language chip must end up selected.
        settleUntil { shown(hasTestTag("lang-ms") and isSelected()) }
        tap("settingsResetDevice")
        tapNode(hasText("Reset"))
        // Reset returns the device to the setup screen.
        settleUntil { shown(hasTestTag("provisionUrl")) }
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** Set up with the stand-in's setup link, through the setup screen. */
    private fun setUp() {
        // The app starts unprovisioned, so the setup field is its first screen.
        settleUntil { shown(hasTestTag("provisionUrl")) }
        // A full setup URL whose code query parameter the setup screen reads.
        type("provisionUrl", "${backend.baseUrl}/setup?code=CNT769")
        tap("btnConnect")
        // Connecting leads to a confirm step before the device is provisioned.
        settleUntil { shown(hasTestTag("btnConfirmProvision")) }
        tap("btnConfirmProvision")
        // After confirming, a start button leads to the PIN screen.
        settleUntil { shown(hasTestTag("btnStart")) }
        tap("btnStart")
        settleUntil { shown(hasTestTag("pinScreen")) }
    }

    private fun signIn() {
        setUp()
        pin("111111")
        settleUntil { shown(hasTestTag("modeNow")) }
    }

    /** Signs in and opens a count in [mode]; a count taken now needs the store closed. */
    private fun startCount(mode: String) {
        signIn()
        tap(mode)
        settleUntil { shown(hasTestTag("sessionStart")) }
        if (mode == "modeNow") tap("sessionStoreClosed")
        tap("sessionStart")
        settleUntil { shown(hasTestTag("scanReady")) }
    }

    /**
     * Each digit taps the PIN pad key tagged pin-<digit>.
     */
    private fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    /** The keypad's digits, then OK. */
    private fun keypad(vararg digits: String) {
        // The keypad shows only once a product is selected, so this waits for it first.
        settleUntil { shown(hasTestTag("countEntry")) }
        digits.forEach { tap("digit-$it") }
        // OK commits the digits typed on the keypad.
        tap("confirmCount")
    }

    /** A wedge scanner: the code's key presses and Enter, at typing speed. */
    private fun scan(code: String) {
        // The virtual keyboard map turns each character into its key down and up events.
        val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        // onActivity runs on the main thread, where key events must be dispatched.
        compose.activityRule.scenario.onActivity { activity ->
            map.getEvents(code.toCharArray()).forEach { activity.dispatchKeyEvent(it) }
            // Enter ends the scanned code; only its down event is sent.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
    }

    /** A count of beans on [closing] from another device of the store, drained to the stand-in. */
    private fun shareCount(closing: LocalDate, count: String) {
        // One client serves both the provisioning call and the drain.
        val http = OkHttpClient()
        // Provisions a second device with another setup code, so the row comes from a different
        // device of the store.
        val body = """{"setupCode":"CAF347","appTier":"Lite"}""".toRequestBody("application/json".toMediaType())
        val grant = http.newCall(Request.Builder().url("${backend.baseUrl}/api/pos-devices/provision").post(body).build())
            .execute().use { backend.state.mapper.readTree(it.body!!.string()) }
        // A draft row for the shared product, taken by someone other than the test's employee.
        val row = StockTake(
            stockTakeId = Uuid7.next(),
            productId = UUID.fromString("b1000000-0000-4000-8000-00000000000c"),
            storeId = UUID.fromString(grant.path("storeId").asText()),
            productCode = "9556001000033",
            name = "House Blend Beans 250g",
            countedUnit = BigDecimal(count),
            status = StockTakeStatus.Draft,
            closingDate = closing,
            timestamp = OffsetDateTime.now(),
            takenBy = "Counter Two",
        )
        // The first list is empty; the count is the only row in the batch.
        val batch = encodeTerminalSyncBatch(UUID.fromString(grant.path("deviceId").asText()), emptyList(), listOf(row))
        // Sent straight to the drain endpoint with the second device's token, bypassing any app
        // outbox.
        runBlocking { OkHttpDrainTransport(backend.baseUrl, grant.path("apiToken").asText(), http).drain(batch) }
    }

    private fun tap(tag: String) {
        // Waits until the tag is on screen before tapping it.
        settleUntil { shown(hasTestTag(tag)) }
        tapNode(hasTestTag(tag))
    }

    private fun tapNode(matcher: SemanticsMatcher) {
        // The first match in the unmerged tree, so tags on nodes inside merged parents are found.
        val node = compose.onAllNodes(matcher, useUnmergedTree = true)[0]
        // Nodes outside a scrolling container throw on scroll; the failure is ignored and the
        // click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Gives the tap's effects 150 ms to settle before the next step.
        settle(150)
    }

    private fun type(tag: String, text: String) {
        settleUntil { shown(hasTestTag(tag)) }
        // Only editable nodes carrying the tag are matched, and the text replaces any already
        // there.
        compose.onAllNodes(hasSetTextAction() and hasTestTag(tag))[0].performTextReplacement(text)
        settle(100)
    }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                // On timeout, every root's semantics tree is printed into the error to show what
                // was on screen.
                throw AssertionError("timed out waiting on the screen:\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() })
            }
            // Each pass waits about 40 ms before checking again.
            settle(40)
        }
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // Runs what the paused main looper already has due.
            shadowOf(Looper.getMainLooper()).idle()
            // Lets Compose finish pending recomposition and layout.
            compose.waitForIdle()
            // A real sleep gives OkHttp's background threads time to answer.
            Thread.sleep(20)
            // Moves the looper's clock 20 ms so delayed messages can fire. The do-while makes at
            // least one pass even for a short ms.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }
}
