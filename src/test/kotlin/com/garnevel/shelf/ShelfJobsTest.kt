/*
 * Runs the shelf handheld's MainActivity under Robolectric against an in-process backend. Each
 * test drives screens through JobSteps by test tag, text and scans, then checks what the screen
 * shows and what the backend recorded in its state and dump. Every test but the first begins from
 * signIn. tearDown stops the backend and drops the shared runtime, so nothing carries into the
 * next test.
 */
package com.garnevel.shelf

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The shelf handheld's jobs from its launcher activity, against the backend stand-in: setup and
 * PIN, the store picker, today's tasks, a task claimed, picked, placed and counted, a report for a
 * scanned shelf, the shelf inspection, the sync queue, the Me tab and the idle lock.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = ShelfApplication::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    // The session's idle clock is then the looper's, which the idle job moves.
    instrumentedPackages = ["androidx.work.impl", "com.garnevel.core.stockops.session"],
    qualifiers = "w360dp-h800dp",
)
class ShelfJobsTest {
    /**
     * Started once per test instance: its baseUrl goes into setup, and its state and dump are read
     * by the assertions.
     */
    private val backend = BackendStandIn.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The lambda hands JobSteps the activity each time it is asked, rather than one captured up
     * front.
     */
    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        // runCatching keeps a failing stop, such as after the sync test's own backend.stop(), from
        // skipping the reset below.
        runCatching { backend.stop() }
        // HandheldRuntime keeps its container in a field named held. Reflection reads it, cancels
        // the container's stockOps scope so its coroutines stop, then sets the field to null so
        // the next test does not reuse it.
        val held = HandheldRuntime::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(HandheldRuntime) as? com.garnevel.shelf.di.AppContainer)?.stockOps?.scope?.cancel()
        held.set(HandheldRuntime, null)
    }

    @Test
    fun setupAndAWrongThenRightPinOpenTheStorePicker() {
        steps.setUp(backend.baseUrl, "RFK934")
        // 123123 is refused and the screen shows four tries left; 111111 is then accepted.
        steps.pin("123123")
        steps.until { steps.shown(hasText("Tries left: 4")) }
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("storePicker")) }
        assertTrue(steps.shown(hasText("Demo Kopitiam Bangsar")))
        // The backend marks the setup code RFK934 as used once the handheld is enrolled with it.
        assertTrue(backend.state.setupCodes.getValue("RFK934").used)
    }

    @Test
    fun thePickedStoreShowsTheStandInsOpenTasks() {
        signIn()
        // Opening the Available inbox lists both the A-01-1 and A-01-2 tasks.
        steps.tap("inbox_Available")
        steps.until { steps.shown(hasTestTag("task_A-01-1")) }
        assertTrue(steps.shown(hasTestTag("task_A-01-2")))
    }

    @Test
    fun aClaimedTaskIsPickedPlacedAndCountedOnTheStandIn() {
        signIn()
        steps.tap("inbox_Available")
        steps.tap("task_A-01-1")
        steps.tap("btnClaim")
        // Claiming leads to the source scan; BACKROOM and then A-01-1 carry the task through pick
        // and place.
        steps.until { steps.shown(hasText("Scan source: BACKROOM")) }
        steps.scan("BACKROOM")
        steps.tap("btnPick")
        steps.until { steps.shown(hasText("Scan destination: A-01-1")) }
        steps.scan("A-01-1")
        steps.tap("btnPlace")
        // The first count is 20. The dump checked below shows counted 18, from the second count.
        steps.tap("key_2")
        steps.tap("key_0")
        steps.tap("btnSaveCount")
        steps.until { steps.shown(hasText("Count recorded")) }
        // The count closed the task; counting once more still saves.
        steps.tapNode(hasText("Count once more"))
        steps.tap("key_1")
        steps.tap("key_8")
        steps.tap("btnSaveCount")
        steps.until { steps.shown(hasText("You counted: 18", substring = true)) }
        steps.tap("btnCountDone")
        steps.until { steps.shown(hasTestTag("taskComplete")) }
        assertTrue(backend.dump().contains("Move A-01-1 Completed v5 suggested 16 picked 16 placed 16 held by Aisyah Rahman"))
        assertTrue(backend.dump().contains("A-01-1 Mineral Water 500ml estimate 18 (low 6, target 20) counted 18 by Aisyah Rahman"))
    }

    @Test
    fun aCountReportedForAScannedShelfIsRecorded() {
        signIn()
        steps.tap("tab_Report")
        steps.tap("btnStartReport")
        // A product code is no shelf: the report asks for the shelf's own label.
        steps.scan("9556001000019")
        // The prompt names A-01-1, yet scanning A-01-2 is taken and the count is recorded against
        // A-01-2.
        steps.until { steps.shown(hasText("Scan need location: A-01-1")) }
        steps.scan("A-01-2")
        steps.tap("reportCount")
        steps.tap("key_7")
        steps.tap("btnReportSave")
        steps.until { steps.shown(hasText("You counted: 7", substring = true)) }
        assertTrue(backend.dump().contains("A-01-2 Potato Chips 60g estimate 7"))
    }

    @Test
    fun anInspectedLowShelfGoesIntoTheBasketAndIsClaimed() {
        signIn()
        // The path goes from shelf A-01-2 to its slot. Saving the same reading puts the shelf in
        // the basket, and claiming the basket makes the backend hold a move for it.
        steps.tap("btnInspect")
        steps.tap("shelf_A-01-2")
        steps.tap("slot_A-01-2")
        steps.tapNode(hasText("Inspect same"))
        steps.tap("btnSaveEntry")
        steps.tap("btnBasket")
        steps.until { steps.shown(hasTestTag("basket_A-01-2")) }
        steps.tap("btnClaimBasket")
        steps.until { steps.shown(hasTestTag("claimed_A-01-2")) }
        assertTrue(backend.dump().lines().any { "Move A-01-2" in it && "held by Aisyah Rahman" in it })
    }

    @Test
    fun aReportSentOutOfReachWaitsInSyncUntilDismissed() {
        signIn()
        // With the backend stopped, the report cannot be delivered. It stays in the Sync tab with
        // retry and dismiss controls until dismissed.
        backend.stop()
        steps.tap("tab_Report")
        steps.tap("btnStartReport")
        steps.scan("A-01-2")
        steps.tap("reportCount")
        steps.tap("key_5")
        steps.tap("btnReportSave")
        steps.tap("tab_Sync")
        steps.until { steps.shown(steps.tagged("retry_")) }
        steps.tapNode(steps.tagged("dismiss_"))
        steps.until { steps.shown(hasText("Nothing waiting")) }
    }

    @Test
    fun theMeTabSwitchesTheStoreAndSignsOut() {
        signIn()
        steps.tap("tab_Me")
        // Switching store returns to the picker, and choosing again brings back the tabs before
        // signing out.
        steps.tap("btnSwitchStore")
        steps.until { steps.shown(hasTestTag("storePicker")) }
        steps.tap("btnChooseStore")
        steps.tap("tab_Me")
        steps.tap("btnSignOut")
        steps.until { steps.shown(hasTestTag("entryPinScreen")) }
        // The backend records the sign-out as a presence line marked out, polled in its dump.
        steps.until { "presence: Aisyah Rahman (out)" in backend.dump() }
    }

    @Test
    fun anIdleHandheldWarnsThenLocksUntilThePinIsEnteredAgain() {
        signIn()
        // 14 min 40 s untouched: the warning (polled every 10 s from 14 min 30 s) stands.
        steps.idle(880_000)
        steps.until { steps.shown(hasTestTag("idleLockNow")) }
        // 880 s plus these 31 s makes 911 s, 15 min 11 s untouched, by which point the lock screen
        // has replaced the warning.
        steps.idle(31_000)
        steps.until { steps.shown(hasTestTag("entryPinScreen")) }
        // Signed in again, and asked for the store, as the choice was not remembered.
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("storePicker")) }
    }

    /**
     * Shared start for most tests: enrol with RFK934, enter the accepted PIN, take the store
     * picker's choice, then wait for the Available inbox.
     */
    private fun signIn() {
        steps.setUp(backend.baseUrl, "RFK934")
        steps.pin("111111")
        steps.tap("btnChooseStore")
        steps.until { steps.shown(hasTestTag("inbox_Available")) }
    }
}
