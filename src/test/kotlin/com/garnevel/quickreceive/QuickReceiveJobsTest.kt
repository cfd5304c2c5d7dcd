package com.garnevel.quickreceive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.shadows.ShadowActivity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn

/**
 * The receiving handheld's jobs from its launcher activity, against the backend stand-in: a
 * purchase order received by the key wedge and its outbox drain, a supplier document read by the
 * AI, consignment deliveries and collections with their dockets, settlement payouts, parcels, a
 * new vendor item with a photo, the counter QR invite, connected deliveries, printer settings with
 * the refused receipts, and the idle lock. The camera is a device: the test hands the picture back
 * as the camera app would.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = QuickReceiveApplication::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
class QuickReceiveJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: BackendStandIn
    private var scenario: ActivityScenario<ComponentActivity>? = null
    private val steps = JobSteps(compose) { activity() }
    private val app get() = ApplicationProvider.getApplicationContext<QuickReceiveApplication>()

    @Before
    fun start() {
        // FileProvider keeps the roots it read per authority; each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        backend = StandIns.startBackend() as BackendStandIn
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        steps.settle(500)
    }

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop(backend)
        // The process-wide container outlives the test's application; the next test builds its own.
        val held = HandheldRuntime::class.java.getDeclaredField("held").apply { isAccessible = true }
        (held.get(HandheldRuntime) as? com.garnevel.quickreceive.di.AppContainer)?.stockOps?.scope?.cancel()
        held.set(HandheldRuntime, null)
    }

    private fun activity(): Activity {
        var found: Activity? = null
        scenario?.onActivity { found = it }
        return found!!
    }

    private fun signIn() {
        steps.setUp(backend.baseUrl, "RCP476")
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("startScreen")) }
    }

    private fun shownText(text: String) = steps.shown(hasText(text, substring = true))

    /** Brings [tag] into view in the lazy list [list] and taps it. */
    private fun tapIn(list: String, tag: String) {
        steps.until { steps.shown(hasTestTag(list)) }
        compose.onNode(hasTestTag(list)).performScrollToNode(hasTestTag(tag))
        steps.tap(tag)
    }

    /** What another app does for an activity the app started for [action]: [answer] gives its result data. */
    private fun answer(action: String, answer: (Intent) -> Intent?) {
        var asked: ShadowActivity.IntentForResult? = null
        steps.until {
            asked = asked ?: shadowOf(activity()).nextStartedActivityForResult
            asked != null
        }
        val intent = asked!!.intent
        assertEquals(action, intent.action)
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, answer(intent))
        steps.settle(500)
    }

    /** The camera app: writes a picture where the app's FileProvider URI points and answers OK. */
    private fun camera() = answer(MediaStore.ACTION_IMAGE_CAPTURE) { intent ->
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val root = when (uri.pathSegments[0]) {
            "vendor_item_photos" -> File(app.filesDir, "vendor-item-photos")
            else -> app.cacheDir
        }
        File(root, uri.pathSegments.drop(1).joinToString("/")).writeBytes(picture())
        null
    }

    /** A page-like picture: white with dark text bars. */
    private fun picture(): ByteArray {
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (row in 0 until 10) for (x in 20 until 280) for (y in 30 + row * 35 until 40 + row * 35) bitmap.setPixel(x, y, Color.DKGRAY)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** The vendor's phone talking to the stand-in's counter page: [body] posts, else a GET. */
    private fun vendorPhone(url: String, body: String? = null, token: String? = null): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.responseCode.also { connection.disconnect() }
    }

    /** Scrolls the lists on the screen until [matcher] is composed. */
    private fun reveal(matcher: SemanticsMatcher) {
        steps.until {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
            steps.shown(matcher)
        }
    }

    private fun textOf(tag: String): String =
        compose.onNode(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    private fun state() = app.container.quickReceiveViewModel.state.value

    @Test
    fun aPurchaseOrderIsScannedInPostedAndAReceiveQueuedOutOfReachDrains() {
        signIn()
        steps.tap("purchaseOrder_PO-0001")
        // The wedge reads nothing until the document step is done.
        steps.scan("9556001000019")
        steps.until { state().status.messageId == R.string.receive_status_capture_before_scan }
        steps.tap("documentsContinue")
        steps.scan("9556001000019")
        steps.scan("9556001000019")
        steps.scan("9556001000026")
        steps.until { state().unitCount == 3 }
        tapIn("scanScreen", "goToReview")
        tapIn("reviewScreen", "submitReceive")
        steps.until { steps.shown(hasTestTag("postedScreen")) }
        assertTrue(backend.dump(), backend.dump().contains("GR-0001 Purchased/Delivery Borneo Beverages Sdn Bhd: Mineral Water 500ml in 2"))
        assertTrue(backend.dump().contains("PO-0001 Received"))

        // Out of reach at the post, a fresh receive waits in the outbox; back in reach, the drain sends it.
        steps.tap("newReceipt")
        // The received order leaves the start screen.
        steps.until { steps.shown(hasTestTag("startScreen")) && !steps.shown(hasTestTag("purchaseOrder_PO-0001")) }
        steps.tap("startFresh")
        steps.tap("documentsContinue")
        steps.scan("9556001000033")
        steps.scan("9556001000019")
        // A code the shop doesn't know opens the new-product sheet.
        steps.scan("9556009999991")
        steps.type("newProductName", "Sambal Tumis 200g")
        steps.tap("createNewProduct")
        steps.tap("addQuantity")
        steps.until { state().unitCount == 3 }
        tapIn("scanScreen", "goToReview")
        StandIns.reachable(backend, false)
        tapIn("reviewScreen", "submitReceive")
        steps.until { state().postedReference.startsWith("PENDING-") }
        assertEquals(1, kotlinx.coroutines.runBlocking { app.container.pendingQuickReceiveCount() })
        StandIns.reachable(backend, true)
        steps.until { backend.dump().contains("GR-0002 Purchased/Delivery Unknown supplier: ") }
        assertTrue(backend.dump(), backend.dump().contains("House Blend Beans 250g in 1") && backend.dump().contains("Sambal Tumis 200g in 1"))
    }

    @Test
    fun aPhotographedDocumentIsReadIntoLinesForCredit() {
        signIn()
        steps.tap("startFresh")
        steps.until { shownText("RM5.0000 (10)") }
        // The page comes from the phone's camera roll: the test hands the picked picture back.
        steps.tap("pickPages")
        val page = File(app.cacheDir, "delivery-order.jpg").apply { writeBytes(picture()) }
        answer(Intent.ACTION_GET_CONTENT) { Intent().setData(Uri.fromFile(page)) }
        tapIn("documentsScreen", "readPages")
        steps.until { state().lines.size == 2 }
        assertEquals("Borneo Beverages Sdn Bhd", state().supplierName)
        assertTrue(backend.dump(), backend.dump().contains("AI credit 4.50"))
    }

    @Test
    fun aConsignmentDeliveryAndItsCollectionPrintDockets() {
        signIn()
        steps.tap("navConsign")
        steps.tap("newDelivery")
        steps.tap("vendor_KRK")
        steps.tap("vendorProduct_9556002000018")
        steps.tap("key_2")
        steps.tap("addQuantity")
        steps.scan("9556002000025")
        steps.scan("9556002000025")
        steps.until { state().unitCount == 4 }
        tapIn("scanScreen", "goToReview")
        tapIn("reviewScreen", "submitReceive")
        steps.tap("printDeliveryDocket")
        steps.until { StandIns.printed().contains("Onde-onde") }
        assertTrue(StandIns.printed(), StandIns.printed().contains(Regex("Vendor share +70%")))
        assertTrue(backend.dump(), backend.dump().contains("settlement CS-0002 Kak Ros Kuih Open"))

        // The collection counts what is left of the open settlement and takes some back.
        steps.tap("navCollect")
        steps.tap("vendor_KRK")
        tapIn("collectScreen", "count_CountedBack_9556002000025")
        steps.tap("num-1")
        steps.tap("countKeypadDone")
        tapIn("collectScreen", "postCollection")
        val jobs = StandIns.printed().split("--- job").size
        steps.tap("printCollectionDocket")
        steps.until { StandIns.printed().split("--- job").size > jobs }
        assertTrue(backend.dump(), backend.dump().contains("settlement CS-0002 Kak Ros Kuih Approved"))
    }

    @Test
    fun anApprovedSettlementIsPaidOutAfterAWrongPin() {
        signIn()
        steps.tap("navSettle")
        steps.tap("settlement_CS-0001")
        steps.until { shownText("69.30") }
        tapIn("settlementsScreen", "recordPayment")
        "123123".forEach { steps.tap("settlement-pin-$it") }
        steps.until { app.container.pinLimiter.triesLeft < 5 }
        "999999".forEach { steps.tap("settlement-pin-$it") }
        steps.until { shownText("Settlement payout reference field") }
        compose.onNode(hasSetTextAction() and hasText("Settlement payout reference field", substring = true)).performTextReplacement("MBB-7781")
        steps.tapNode(hasText("Settlement payout record"))
        steps.until { backend.dump().contains("CS-0001 Kak Ros Kuih Paid payable 69.30 Devi") }
    }

    @Test
    fun aPinThatMayNotPayDoesNotResetTheWrongPinCount() {
        signIn()
        steps.tap("navSettle")
        steps.tap("settlement_CS-0001")
        steps.until { shownText("69.30") }
        tapIn("settlementsScreen", "recordPayment")
        repeat(4) { n ->
            "123123".forEach { steps.tap("settlement-pin-$it") }
            steps.until { app.container.pinLimiter.triesLeft == 4 - n }
        }
        // A waiter's own PIN is right but may not pay: it neither burns nor restores a try.
        "333333".forEach { steps.tap("settlement-pin-$it") }
        steps.until { shownText("Not allowed: Chong Mei Ling") }
        "123123".forEach { steps.tap("settlement-pin-$it") }
        steps.until { app.container.pinLimiter.lockedOut }
    }

    @Test
    fun anExpectedParcelAndAnUnannouncedOneAreReceivedWithPhotos() {
        signIn()
        steps.tap("openParcels")
        steps.tap("parcelReceive_IS-0001")
        steps.tap("parcelTakePhoto")
        camera()
        steps.tap("parcelConditionDamaged")
        steps.type("parcelNote", "Corner crushed")
        steps.tap("parcelReceiveConfirm")
        steps.until { backend.dump().contains("parcel IS-0001 Borneo Beverages Sdn Bhd Received Damaged photos 1") }

        steps.tap("parcelManualTab")
        steps.tap("parcelCarrierPicker")
        steps.tap("parcelCarrier_ninjavan")
        steps.type("parcelTracking", "ER123456789MY")
        steps.type("parcelSender", "Klang Valley Snacks")
        steps.tap("parcelTakePhoto")
        camera()
        steps.tap("parcelReceiveConfirm")
        steps.until { backend.dump().contains("Klang Valley Snacks Received Good photos 1") && backend.dump().contains("IS-0003") }
    }

    @Test
    fun aNewVendorItemIsCreatedWithAPhoto() {
        signIn()
        steps.tap("navConsign")
        steps.tap("newDelivery")
        steps.tap("vendor_KRK")
        steps.tap("newVendorItemEntry")
        steps.type("newItemName", "Kuih Seri Muka")
        steps.type("newItemCode", "KRK-SERIMUKA")
        tapIn("newVendorItemScreen", "newItemPrice")
        steps.tap("key_2")
        steps.tap("newItemPriceSet")
        tapIn("newVendorItemScreen", "newItemTakePhoto")
        camera()
        tapIn("newVendorItemScreen", "newItemSave")
        steps.until { backend.dump().contains("product KRK-SERIMUKA Kuih Seri Muka 2") }
        assertTrue(backend.dump(), backend.dump().contains("Seri") && backend.dump().contains("bytes)"))
    }

    @Test
    fun aVendorScansTheCounterQrAndStaffApproveThem() {
        signIn()
        steps.tap("openCounterReceive")
        steps.until { steps.shown(hasTestTag("counterReceiveCode")) }
        val code = textOf("counterReceiveCode").substringAfterLast(' ')
        val counter = "${backend.baseUrl}/api/consignment-vendor/counter/$code"
        assertEquals(200, vendorPhone(counter))
        // The counter screen polls the session every two seconds; the approval dialog then loads the
        // shop's suppliers. Under the test rule that load resumes on an IO thread, and its write of
        // `loading` can land while the dialog is first composed, before any composition has read
        // the state: Compose then drops the change and the Accept button keeps the stale value (on a
        // device the load resumes on the main thread). So the staff's share is set once the
        // supplier rows are enabled: a main-thread write that recomposes the button, as every write
        // is on a device.
        steps.until { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasText("Kak Ros Kuih") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Accept share", substring = true)).performTextReplacement("25")
        steps.until { steps.shown(hasTestTag("counterAcceptVendor") and isEnabled()) }
        steps.tap("counterAcceptVendor")
        steps.until { backend.dump().contains("counter session $code Picking Mak Teh Kerepek") }
        // The field holds what the shop keeps: the new supplier's vendor share is the rest.
        val vendors = StandIns.call(backend, "GET", "/api/terminal-inventory/consignment/vendors", "")
        assertTrue(vendors, Regex("\"Mak Teh Kerepek\",\"code\":\"[^\"]*\",\"vendorSharePercent\":75\\b").containsMatchIn(vendors))
        assertEquals(200, vendorPhone("$counter/send", """{"lines":[{"sku":"MTK-PISANG","name":"Kerepek Pisang","unitName":"pack","quantity":12,"sellingPrice":4.5},{"sku":"MTK-UBI","name":"Kerepek Ubi","unitName":"pack","quantity":8,"sellingPrice":4.0}]}"""))
        steps.until { compose.mainClock.advanceTimeBy(500); shownText("Mak Teh Kerepek DN-0002") && (shownText("Kerepek Pisang") || shownText("Kerepek Ubi")) }
        assertTrue(backend.dump(), backend.dump().contains("Mak Teh Kerepek DN-0002 Issued lines 2"))
    }

    @Test
    fun aConnectedDeliveryIsMappedAndConfirmed() {
        signIn()
        steps.tap("openConnected")
        steps.tapNode(hasText("Refresh vendor: Sri Rasa Foods"))
        steps.tapNode(hasContentDescription("Open delivery: Sri Rasa Foods DN-0001"))
        // The chips carry a barcode the shop knows: its suggestion is taken.
        reveal(hasText("Receive suggestion confirm"))
        steps.tapNode(hasText("Receive suggestion confirm"))
        // The vendor's water has none: it is mapped to the shop's own by a search.
        reveal(hasText("Map product"))
        steps.tapNode(hasText("Map product"))
        compose.onNode(hasSetTextAction() and hasText("Search retail", substring = true)).performTextReplacement("Mineral")
        steps.tapNode(hasText("Search"))
        steps.tapNode(hasText("9556001000019 - Mineral Water 500ml"))
        // Confirming without naming who received is refused.
        compose.onNode(hasContentDescription("Receiver.")).performTextReplacement("")
        steps.tapNode(hasContentDescription("Confirm."))
        steps.until { shownText("Receiver required") }
        compose.onNode(hasContentDescription("Receiver.")).performTextReplacement("Aisyah")
        steps.tapNode(hasContentDescription("Confirm."))
        steps.until { backend.dump().contains("connected delivery Sri Rasa Foods DN-0001 Received") }
        assertTrue(backend.dump(), backend.dump().contains("-> 9556001000019 Mineral Water 500ml"))
        // The app takes the answer as the confirmation: the receipt is synced, not retried.
        steps.until { shownText("Local state: Synced") }
    }

    @Test
    fun printerSettingsPrintATestAndARefusedReceiptIsReviewed() {
        signIn()
        steps.tap("purchaseOrder_PO-0001")
        steps.tap("documentsContinue")
        steps.scan("9556001000026")
        steps.until { state().unitCount == 1 }
        tapIn("scanScreen", "goToReview")
        // Meanwhile another handheld receives the same order.
        assertTrue(StandIns.call(backend, "POST", "/api/terminal-inventory/quick-receive",
            """{"goodsReceivingId":"${java.util.UUID.randomUUID()}","purchaseOrderId":"0a000000-0000-4000-8000-000000000001","supplierName":"Borneo Beverages Sdn Bhd","date":"2026-12-16","lines":[{"productId":"b1000000-0000-4000-8000-00000000000a","productName":"Mineral Water 500ml","quantityReceived":24}]}""").startsWith("200"))
        // Posted out of reach, the receive waits in the outbox; back in reach, the drain is refused for good.
        StandIns.reachable(backend, false)
        tapIn("reviewScreen", "submitReceive")
        steps.until { state().postedReference.startsWith("PENDING-") }
        StandIns.reachable(backend, true)
        steps.until { kotlinx.coroutines.runBlocking { app.container.rejectedQuickReceives() }.isNotEmpty() }
        steps.tap("postedDone")

        steps.tap("khaidAccount")
        steps.tapNode(hasText("Printer section"))
        steps.tap("printerPaperThermal57")
        steps.tap("printerTestPrint")
        steps.until { StandIns.printed().contains("TEST") }
        steps.tap("settingsBack")
        steps.until { shownText("PO-0001 was already received as GR-0001") }
        steps.tapNode(hasText("Rejected dismiss"))
        steps.until { kotlinx.coroutines.runBlocking { app.container.rejectedQuickReceives() }.isEmpty() }
    }

    @Test
    fun anIdleSessionWarnsThenLocksAndThePinOpensItAgain() {
        signIn()
        // The handheld lies untouched for the idle time.
        val session = app.container.stockOps.session
        session.javaClass.getDeclaredField("lastTouch").apply { isAccessible = true }
            .setLong(session, System.currentTimeMillis() - session.inactivityTimeout.inWholeMilliseconds - 1_000)
        compose.mainClock.advanceTimeBy(2_000)
        steps.until { steps.shown(hasTestTag("idleLockNow")) }
        assertTrue(shownText("Idle: "))
        compose.mainClock.advanceTimeBy(31_000)
        steps.until { steps.shown(hasTestTag("entryPinScreen")) }
        steps.pin("111111")
        steps.until { steps.shown(hasTestTag("startScreen")) }
    }
}
