/*
 * Drives the stock audit app end to end on a 360 by 800 dp screen. Each test gets a fresh backend,
 * launches MainActivity through the Compose rule, works the screens through JobSteps, and then
 * checks the backend's state or dump. The looper is paused, so screens and main-thread coroutines
 * move only while JobSteps settles or waits. Setup is layered: signIn redeems a setup code and
 * enters the PIN, and startAudit adds a location and opens the worklist. Teardown stops the
 * backend and clears HandheldRuntime's held container so the next test builds its own.
 */
package com.garnevel.stockaudit

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The stock audit's jobs from its launcher activity, against the backend stand-in: setup, the
 * auditor's PIN checked online, the audit's purpose, categories and location over the stand-in's
 * worklist, counting by wedge scan and keypad with variance reasons, the posting, and the outbox
 * when the back office is out of reach, drained once it is back.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = StockAuditApplication::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
class StockAuditJobsTest {
    /**
     * Started per test instance, so setup code ADT946, which one test uses up, is fresh again in
     * the next.
     */
    private val backend = BackendStandIn.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Passed as a lambda so the activity is fetched on each use: after the rule has launched it,
     * and again after recreate.
     */
    private val steps = JobSteps(compose) { compose.activity }

    @After
    fun tearDown() {
        // Wrapped in runCatching so a failing stop still lets the container reset below run.
        runCatching { backend.stop() }
        // The held container outlives the test, so its stockOps scope is cancelled and the field
        // cleared; otherwise the next test would reuse this container.
        val held = HandheldRuntime::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(HandheldRuntime) as? com.garnevel.stockaudit.di.AppContainer)?.stockOps?.scope?.cancel()
        held.set(HandheldRuntime, null)
    }

    @Test
    fun setupLinkProvisionsTheAuditHandheld() {
        steps.setUp(backend.baseUrl, "ADT946")
        steps.until { steps.shown(hasTestTag("auditPinScreen")) }
        // The backend marks the code used once provisioning redeems it.
        assertTrue(backend.state.setupCodes.getValue("ADT946").used)
    }

    @Test
    fun aWrongPinIsRefusedOnlineAndARightOneSignsTheAuditorIn() {
        steps.setUp(backend.baseUrl, "ADT946")
        // A wrong PIN, checked online: the PIN screen stays up and the remaining tries are shown.
        steps.pin("123123")
        steps.until { steps.shown(hasText("Tries left: 4")) }
        assertTrue(steps.shown(hasTestTag("auditPinScreen")))
        steps.pin("999999")
        steps.until { steps.shown(hasTestTag("btnStartAudit")) }
        assertTrue(steps.shown(hasText("Demo Kopitiam Bangsar · Devi Nair")))
    }

    @Test
    fun purposeCategoriesAndLocationOpenTheStandInsWorklist() {
        signIn()
        steps.until { steps.shown(hasText("3 lines on the worklist")) }
        steps.tap("purpose_SpotCheck")
        steps.tap("category_Groceries")
        steps.type("auditLocation", "Aisle A")
        steps.tap("btnStartAudit")
        steps.until { steps.shown(hasText("Counted 0 of 3 · 0 variances")) }
        // On hand is the stand-in's backroom plus shelf: 48 + 4 bottles of water.
        assertTrue(steps.shown(hasText("On hand 52")))
        assertTrue(steps.shown(hasTestTag("line_BEANS-250")))
    }

    @Test
    fun linesCountedByScanAndKeypadWithReasonsArePosted() {
        startAudit()
        // The wedge scan opens the water's count; a count short of the books needs a reason.
        steps.scan("9556001000019")
        steps.tap("pad_5")
        steps.tap("pad_0")
        // OK takes 50; against 52 on hand that is short, so the first save asks for a reason.
        steps.tapNode(hasText("OK"))
        steps.tap("btnSaveCount")
        steps.until { steps.shown(hasText("Choose reason")) }
        steps.tap("reason_Miscount")
        steps.tap("btnSaveCount")
        // The chips by keypad, matching the books: no reason asked.
        steps.tap("line_CHIPS-60")
        steps.tap("pad_3")
        steps.tap("pad_3")
        steps.tapNode(hasText("OK"))
        steps.tap("btnSaveCount")
        // Two of the three lines are counted, and only the water's short count is a variance.
        steps.until { steps.shown(hasText("Counted 2 of 3 · 1 variances")) }
        steps.tap("btnReview")
        steps.tap("btnPost")
        steps.until { steps.shown(hasText("AUD-0001")) }
        // No purpose was tapped in startAudit, so the posting goes out as Periodic, with each line
        // as counted of on hand and the water's reason attached.
        assertTrue(backend.dump().contains(
            "AUD-0001 by Devi Nair at Aisle A (Periodic): 9556001000019 counted 50 of 52 Miscount, 9556001000026 counted 33 of 33",
        ))
    }

    @Test
    fun anAuditPostedOutOfReachWaitsInTheOutboxUntilTheDrainSendsIt() {
        startAudit()
        steps.scan("9556001000033")
        steps.tap("pad_9")
        steps.tapNode(hasText("OK"))
        steps.tap("reason_TheftShrinkage")
        steps.tap("btnSaveCount")
        steps.tap("btnReview")
        // The network is cut before Post, so the posting lands in the outbox instead of on the
        // backend.
        StandIns.reachable(backend, false)
        steps.tap("btnPost")
        steps.until { steps.shown(hasText("Saved offline")) }
        // The offline reference starts with PENDING-, matched as a substring.
        assertTrue(steps.shown(hasText("PENDING-", substring = true)))
        assertEquals(1, pending())
        // The same back office answers again; the drain waiting on the connection sends the audit.
        StandIns.reachable(backend, true)
        // until takes any condition, so here it waits on the backend's dump while the drain sends
        // the posting.
        steps.until { "AUD-0001" in backend.dump() }
        assertTrue(backend.dump().contains("AUD-0001 by Devi Nair at Aisle A (Periodic): 9556001000033 counted 9 of"))
        // The outbox empties only after the send, so this is checked last.
        steps.until { pending() == 0 }
    }

    @Test
    fun aDiscardedAuditLeavesTheWorklistToStartAgain() {
        startAudit()
        steps.tap("line_CHIPS-60")
        steps.tap("pad_3")
        steps.tap("pad_3")
        steps.tapNode(hasText("OK"))
        steps.tap("btnSaveCount")
        steps.until { steps.shown(hasText("Counted 1 of 3 · 0 variances")) }
        // Back with a counted line asks before discarding, as the rules test expects; confirming
        // returns to the start screen.
        steps.tap("auditBack")
        steps.tapNode(hasText("Discard confirm"))
        steps.until { steps.shown(hasText("3 lines on the worklist")) }
        steps.tap("btnStartAudit")
        steps.until { steps.shown(hasText("Counted 0 of 3 · 0 variances")) }
    }

    @Test
    fun anAuditSavedBeforeARestartReopensBehindThePin() {
        startAudit()
        val held = HandheldRuntime::class.java.getDeclaredField("held").apply { isAccessible = true }
        val container = held.get(HandheldRuntime) as com.garnevel.stockaudit.di.AppContainer
        // Waits until the saved draft includes the chips line, so there is something to restore
        // after the restart.
        steps.until { runBlocking { container.loadAuditDraft() }.orEmpty().contains("CHIPS-60") }
        // A new process: the container and its draft-restoring view model are built again.
        container.stockOps.scope.cancel()
        held.set(HandheldRuntime, null)
        // With held cleared, the recreated activity builds a new container, which has to restore
        // the draft from storage.
        compose.activityRule.scenario.recreate()
        steps.until { steps.shown(hasTestTag("auditPinScreen")) }
        steps.pin("999999")
        // The restored audit opens behind the PIN at the same progress.
        steps.until { steps.shown(hasText("Counted 0 of 3 · 0 variances")) }
    }

    /**
     * Blocks the test thread on the container's suspend call to read the outbox size.
     */
    private fun pending() = runBlocking { (compose.activity.application as StockAuditApplication).container.pendingAuditCount() }

    private fun signIn() {
        steps.setUp(backend.baseUrl, "ADT946")
        steps.pin("999999")
        steps.until { steps.shown(hasTestTag("btnStartAudit")) }
    }

    /**
     * The location is typed first, and btnStartAudit is tapped only once the worklist has loaded.
     */
    private fun startAudit() {
        signIn()
        steps.type("auditLocation", "Aisle A")
        steps.until { steps.shown(hasText("3 lines on the worklist")) }
        steps.tap("btnStartAudit")
        steps.until { steps.shown(hasTestTag("auditProgress")) }
    }
}
