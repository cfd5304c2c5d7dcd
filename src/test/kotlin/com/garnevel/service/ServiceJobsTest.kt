package com.garnevel.service

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.garnevel.service.lite.MainActivity
import com.garnevel.service.lite.ServiceLiteApp
import com.garnevel.service.lite.ServiceLiteMode
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The service desk's jobs from its launcher activity, against the backend stand-in: setup, the
 * owner-account link prompt of a provisioned start, PIN and opening the till, the day's board,
 * booking an appointment, a sale started from the board, charged in cash and printed, items from
 * the back office, a refund, and locking and closing the till.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = ServiceLiteApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
)
class ServiceJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val steps = JobSteps(compose) { error("no scans on the service desk") }
    private lateinit var backend: BackendStandIn

    @Before
    fun start() {
        backend = StandIns.startBackend() as BackendStandIn
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop(backend)
        val held = ServiceLiteMode::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(ServiceLiteMode) as? com.garnevel.service.lite.di.AppContainer)?.scope?.cancel()
        held.set(ServiceLiteMode, null)
    }

    @Test
    fun aProvisionedStartOffersTheOwnerLinkThenThePinOpensTheTill() {
        steps.setUp(backend.baseUrl, "APT469")
        steps.until { steps.shown(hasTestTag("pin-1")) }
        // The next start of the provisioned desk asks the owner to link an account.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        steps.until { steps.shown(hasText("Link.")) }
        steps.tapNode(hasText("Cancel"))
        assertFalse(steps.shown(hasText("Link.")))
        steps.pin("111111")
        openTill()
        assertTrue(steps.shown(hasText("Aisyah Rahman", substring = true)))
    }

    @Test
    fun theBoardChecksInAndTakesANoShowOnlyWithAReason() {
        signIn()
        steps.tap("todayRow-$SITI")
        steps.tap("actCheckIn")
        steps.tap("todayRow-$LEE")
        steps.tap("actNoShow")
        // No reason, no confirming.
        steps.until { steps.shown(hasTestTag("btnReasonConfirm")) }
        assertFalse(steps.shown(hasTestTag("btnReasonConfirm") and isEnabled()))
        steps.type("reasonInput", "Called to say he is ill")
        steps.tap("btnReasonConfirm")
        steps.until { steps.shown(hasText("In progress")) }
        steps.until(30_000) { backend.state.syncedRows("ServiceAppointment").any { it.toString().contains("Called to say he is ill") } }
    }

    @Test
    fun aBookingForTomorrowIsSavedAndReachesTheBackOffice() {
        signIn()
        steps.tap("btnBook")
        steps.tap("formService-$HAIRCUT")
        steps.tap("formProvider-$FARAH")
        steps.tap("formDate-1")
        steps.tap("formSlot-10:00")
        steps.type("formName", "Mei Ling")
        steps.type("formPhone", "0123456789")
        steps.tap("formSubmit")
        steps.until { steps.shown(hasTestTag("todaySummary")) }
        steps.until { backend.state.syncedRows("ServiceAppointment").any { it.toString().contains("Mei Ling") } }
    }

    @Test
    fun aSaleFromTheBoardIsChargedInCashDrainedAndPrinted() {
        // The counter's clock is on another day than the store's: the receipt and Farah's
        // commission take the store's.
        steps.onAnotherDayThanTheStore {
            signIn()
            steps.tap("todayRow-$SITI")
            steps.tap("actStartSale")
            steps.until { steps.shown(hasTestTag("sellLinkedBooking")) }
            // A product beside the booked haircut, found by name.
            steps.type("sellSearch", "Water")
            steps.tap("sellItem-$WATER")
            steps.payCash("tender-RM30.00")
            steps.until { backend.state.syncedRows("Ticket").isNotEmpty() && backend.state.syncedRows("CommissionRecord").isNotEmpty() }
        }
        assertEquals(2, backend.state.syncedRows("LineItem").size)
        // The commission's day goes out as a DateOnly: days since 1 January 0001.
        val commissionDay = java.time.LocalDate.of(1, 1, 1).plusDays(backend.state.syncedRows("CommissionRecord").single().path("Date").asLong())
        assertEquals(steps.storeDay, commissionDay)
        assertTrue(StandIns.printed().contains("Member:               Siti Hamid") && StandIns.printed().contains("1x Mineral Water 500ml"))
        steps.assertPrintedOnTheStoresDay()
    }

    @Test
    fun aHaircutWithItsStylistAProductAndAPackageForLeeArePaidByQrAndFollowedUp() {
        signIn()
        steps.tap("tab-Sell")
        steps.tap("btnCustomer")
        steps.type("customerSearch", "Lee")
        steps.tap("customerResult-$LEE_CUSTOMER")
        steps.tap("sellItem-$HAIRCUT")
        steps.tap("providerChip-$FARAH")
        steps.type("sellSearch", "Water")
        steps.tap("sellItem-$WATER")
        steps.type("sellSearch", "Pack")
        steps.tap("sellItem-$FIVE_PACK")
        steps.until { compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM126.80", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-2")
        steps.until { steps.shown(hasText("QR scan with DuitNow QR, RM126.80")) }
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("Payment complete")) }
        // After the charge: Farah's commission on the haircut, and Lee's new five visits.
        steps.until { backend.state.syncedRows("CustomerPackageBalance").isNotEmpty() && backend.state.syncedRows("CommissionRecord").isNotEmpty() }
        val pack = backend.state.syncedRows("CustomerPackageBalance").single()
        assertEquals(LEE_CUSTOMER, pack.path("CustomerId").asText())
        assertEquals(5, pack.path("TotalSessions").asInt())
        assertEquals(FARAH, backend.state.syncedRows("CommissionRecord").single().path("EmployeeId").asText())
        assertEquals("DuitNow QR", backend.state.syncedRows("Payment").single().path("Name").asText())
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // the paid screen's "book next" sits below a smaller screen's fold
    fun aWalkInIsPaidByCardAndTheNextVisitIsBookedFromThePaidSale() {
        // Farah is the only provider and the seed books her at three hours of today; those bookings
        // go to Aisyah here, so Farah is free for a walk-in at whatever hour the test runs. Her
        // schedule (all day) is set aside too: a walk-in in the store's last half hour runs past
        // midnight, which the app refuses as outside working hours.
        backend.state.table("ServiceAppointment").forEach { it.put("EmployeeId", AISYAH) }
        backend.state.table("StaffSchedule").clear()
        signIn()
        steps.tap("btnWalkIn")
        steps.tap("formService-$HAIR_WASH")
        steps.tap("formProvider-$FARAH")
        steps.type("formName", "Aminah")
        steps.type("formPhone", "0191234567")
        steps.tap("formSubmit")
        steps.until { steps.shown(hasTestTag("sellLinkedBooking")) }
        steps.tap("btnChargeAction")
        steps.tap("tenderMethod-0")
        steps.tap("btnPayPrint")
        steps.until { steps.shown(hasText("Payment complete")) }
        // The paid screen's buttons arm after a short delay on the composition's clock.
        compose.mainClock.advanceTimeBy(1_000)
        steps.tap("btnBookNextVisit")
        // The form comes filled from the sale: Aminah with Farah.
        steps.until { steps.shown(hasText("Next visit")) && steps.shown(hasTestTag("formName") and hasText("Aminah")) }
        steps.tap("formDate-1")
        steps.tap("formSlot-10:30")
        steps.tap("formSubmit")
        steps.until { steps.shown(hasTestTag("todaySummary")) }
        steps.until { backend.state.syncedRows("ServiceAppointment").count { it.toString().contains("Aminah") } == 2 }
        assertEquals("Card", backend.state.syncedRows("Payment").single().path("Name").asText())
    }

    @Test
    fun aServiceAddedAndAPriceChangedInTheBackOfficeAreSyncedIntoItemsAndSold() {
        signIn()
        StandIns.call(backend, "POST", "/api/products", """{"ProductId":"$BEARD","Name":"Beard Trim","Code":"BEARD","Type":"Services","Category":"Services","Selling":15.0,"TrackInventory":false}""")
        StandIns.call(backend, "PUT", "/api/products/$WATER", """{"Selling":2.2}""")
        steps.tap("tab-More")
        steps.tap("moreSettings")
        steps.tap("btnSyncNow")
        steps.until { steps.shown(hasTestTag("settingsSyncMessage")) }
        steps.tap("settingsItems")
        steps.type("itemsSearch", "Beard")
        steps.until { steps.shown(hasTestTag("itemRow-$BEARD") and hasAnyDescendant(hasText("RM15.00"))) }
        steps.tap("btnItemsBack")
        steps.tap("btnSettingsBack")
        // Both are sold at their back-office prices.
        steps.tap("tab-Sell")
        steps.type("sellSearch", "Beard")
        steps.tap("sellItem-$BEARD")
        steps.tap("providerChip-$FARAH")
        steps.type("sellSearch", "Water")
        steps.tap("sellItem-$WATER")
        steps.until { compose.onAllNodes(hasTestTag("btnChargeAction") and hasText("RM17.20", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // the paid screen's "new sale" sits below a smaller screen's fold
    fun aReceiptIsReprintedAndItsTwoWatersAreRefundedWithAReason() {
        signIn()
        steps.tap("tab-Sell")
        steps.tap("sellItem-$HAIRCUT")
        steps.tap("providerChip-$FARAH")
        steps.type("sellSearch", "Water")
        steps.tap("sellItem-$WATER")
        steps.tap("sellItem-$WATER")
        steps.payCash("btnPayExact")
        steps.newSale()
        steps.tap("tab-Receipts")
        steps.tapNode(steps.tagged("receiptRow-"))
        val printedBefore = Regex("1x Haircut").findAll(StandIns.printed()).count()
        steps.tap("btnReprint")
        steps.until { Regex("1x Haircut").findAll(StandIns.printed()).count() == printedBefore + 1 }
        // The haircut stays sold; both waters go back.
        steps.tap("btnRefund")
        steps.tapNode(steps.tagged("btnRefundDec-") and hasAnyAncestor(steps.tagged("refundLine-") and hasAnyDescendant(hasText("Haircut"))))
        steps.until { steps.shown(hasTestTag("refundTotal") and hasText("RM3.60")) }
        steps.tap("refundReasonPill-damaged")
        steps.tap("btnProcessRefund")
        steps.tap("btnRefundDone")
        steps.until { steps.shown(steps.tagged("receiptRefundBadge-")) }
        steps.until { backend.state.syncedRows("ReturnedReceipt").isNotEmpty() }
        assertTrue(StandIns.printed().contains("** RETURN / REFUND **") && StandIns.printed().contains("-2 x 1.80"))
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // on a smaller screen the float pad's lower keys get no height
    fun aLockedTillRefusesAWrongPinResumesForItsCashierAndClosesShortOnceTheVarianceIsConfirmed() {
        signIn()
        steps.tap("tab-More")
        steps.tap("moreLock")
        steps.tap("btnLockTill")
        steps.pin("222221")
        steps.until { steps.shown(hasText("Invalid PIN")) }
        // Aisyah's own till comes back without a float count.
        steps.pin("111111")
        steps.tap("tab-More")
        steps.tap("moreCloseTill")
        steps.closeTillCounting(hasTestTag("expectedCashAmount") and hasText("RM100.00"), "95")
        steps.until { steps.shown(hasTestTag("tillShortOver") and hasText("-RM5.00")) }
        steps.tap("btnCloseDone")
        steps.until { steps.shown(hasTestTag("pin-1")) }
        steps.until { backend.state.syncedRows("SalesTill").singleOrNull()?.path("Status")?.asInt() == 2 }
    }

    @Test
    fun settingsPrintATestOnTheEightyMillimetreRollZoomInAndRefuseABadServerUrl() {
        signIn()
        steps.tap("tab-More")
        steps.tap("moreSettings")
        steps.tap("settingsPrinter")
        steps.tap("paper-Thermal80")
        steps.tap("btnTestPrint")
        steps.until { StandIns.printed().contains("80mm / 42 columns") }
        steps.tap("btnSettingsBack")
        steps.tap("settingsDisplay")
        steps.tap("btnZoomIn")
        steps.tap("btnSettingsBack")
        steps.until { steps.shown(hasTestTag("settingsDisplay") and hasAnyDescendant(hasText("115%"))) }
        steps.tap("settingsTechnician")
        steps.type("settingsServerUrl", "not a url")
        steps.tap("btnServerSave")
        steps.until { steps.shown(hasTestTag("serverUrlStatus") and hasAnyDescendant(hasText("Server invalid"))) || steps.shown(hasTestTag("serverUrlStatus") and hasText("Server invalid")) }
    }

    @Test
    fun theOnlineTabOpensTheShopSettingsAndTheMoveInviteGivesACodeOnlyForTheOwnersPin() {
        steps.setUp(backend.baseUrl, "APT469")
        steps.pin("111111")
        openTill()
        steps.tap("tab-Online")
        steps.tap("btnOnlineShopSettings")
        steps.until { steps.shown(hasTestTag("onlineRowName") and hasAnyDescendant(hasText("Demo Kopitiam Bangsar"))) || steps.shown(hasTestTag("onlineRowName") and hasText("Demo Kopitiam Bangsar", substring = true)) }
        steps.tap("onlineBack")
        // The move invite stays up until put off: the cashier's PIN is no owner's.
        steps.moveOut("111111")
        val code = compose.onAllNodes(hasTestTag("liteMoveCode"), useUnmergedTree = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
        assertTrue(synchronized(backend.state) { code in backend.state.setupCodes })
    }

    private fun signIn() {
        steps.setUp(backend.baseUrl, "APT469")
        steps.pin("111111")
        openTill()
        // The move invite is put off until tomorrow.
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
    }

    private fun openTill() {
        steps.tap("num-1")
        steps.tap("num-0")
        steps.tap("num-0")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasText("Today open (3)", substring = true)) }
    }

    private companion object {
        const val SITI = "a9000000-0000-4000-8000-000000000001"
        const val LEE = "a9000000-0000-4000-8000-000000000002"
        const val HAIRCUT = "b1000000-0000-4000-8000-00000000000d"
        const val WATER = "b1000000-0000-4000-8000-00000000000a"
        const val FARAH = "e1000000-0000-4000-8000-000000000005"
        const val AISYAH = "e1000000-0000-4000-8000-000000000001"
        const val HAIR_WASH = "b1000000-0000-4000-8000-00000000000e"
        const val FIVE_PACK = "b1000000-0000-4000-8000-000000000010"
        const val LEE_CUSTOMER = "cc000000-0000-4000-8000-000000000002"
        const val BEARD = "b1000000-0000-4000-8000-0000000000a1"
    }
}
