package com.garnevel.core.litehost

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garnevel.coffee.lite.CoffeeApp
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.retail.lite.RetailApp
import com.garnevel.mixedrice.lite.CampurLiteMode
import com.garnevel.mixedrice.lite.NasiCampurApp
import com.garnevel.core.litesignup.SignUpRules
import com.garnevel.shell.JobSteps
import com.garnevel.shell.ShadowCredentialManager
import com.garnevel.shell.ShadowWorkManagerImpl
import com.garnevel.shell.StandIns
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStandIn
import stubs.signin.GoogleSignInStandIn

/**
 * The online jobs from an app's start, against the backend stand-in: the coffee counter's
 * settings set how the shop is paid (its QR from a photo, bank transfers, a trusted rider), where
 * and for how much it delivers, and its online shop (a pause, the usual hours, a dish sold out); a
 * new shop signs up from the mixed-rice counter's first screen and goes live; the coffee counter
 * moves out with the owner's PIN and the Lite app moves it in from the move link.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    application = CoffeeApp::class,
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    instrumentedPackages = ["androidx.work.impl"],
    qualifiers = "w360dp-h800dp",
)
class OnlineJobsTest {
    // Started first: the printers are bound and the setup link can name the backend.
    private val backend = StandIns.startBackend() as BackendStandIn

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<out Activity>? = null
    private var activity: Activity? = null
    private val steps = JobSteps(compose) { activity!! }

    private companion object {
        const val KOPI = "b1000000-0000-4000-8000-000000000001"
        const val TEH = "b1000000-0000-4000-8000-000000000003"
    }

    /** The coffee counter's online side at the stand-in. */
    private val shop get() = backend.liteShops.getValue("51000000-0000-4000-8000-000000000001")

    /** What its online shop's own pages keep there. */
    private val pages get() = backend.shopPages.getValue("51000000-0000-4000-8000-000000000001")

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop(backend)
        // The process-wide containers outlive the test's application; the next test builds its own.
        for (mode in listOf<Any>(CoffeeLiteMode, CampurLiteMode)) {
            val held = mode.javaClass.getDeclaredField("held").apply { isAccessible = true }
            (held.get(mode)?.let { it.javaClass.getMethod("getScope").invoke(it) } as? CoroutineScope)?.cancel()
            held.set(mode, null)
        }
    }

    @Test
    fun aQrFromAPhotoBankTransfersAndATrustedRiderAreSet() {
        coffeeSettings()
        steps.tap("settingsPayments")
        steps.until { steps.shown(hasTestTag("paymentsQrRequired")) }
        // The photo goes to the back office, which reads its QR: none in the first one.
        steps.tap("paymentsAddQr")
        steps.pickPhoto("paymentsQrPhoto", steps.plainPng())
        steps.until { steps.shown(hasText("QR not found error")) }
        steps.pickPhoto("paymentsQrPhoto", steps.qrPng(steps.paymentQr("KOPI KEDAI")))
        steps.tap("paymentsUseQr")
        steps.until { shop.qrText == steps.paymentQr("KOPI KEDAI") }
        steps.tap("paymentsBank")
        steps.type("paymentsBankName", "Maybank")
        steps.type("paymentsBankAccountName", "Demo Kopitiam")
        // Too short for an account number: refused before anything is sent.
        steps.type("paymentsBankAccountNumber", "123")
        steps.tap("paymentsBankSave")
        steps.until { steps.shown(hasTestTag("paymentsError")) }
        assertFalse(shop.payments.path("BankTransfer").asBoolean())
        steps.type("paymentsBankAccountNumber", "5140-1234-5678")
        steps.tap("paymentsBankSave")
        steps.until { shop.payments.path("BankTransfer").asBoolean() }
        assertEquals("514012345678", shop.payments.path("BankAccountNumber").asText())
        steps.tap("paymentsRiders")
        steps.type("paymentsRiderPhone", "012-345 6789")
        steps.tap("paymentsAddRider")
        steps.until { shop.riders.isNotEmpty() }
        steps.until { steps.shown(steps.tagged("paymentsRider_")) }
        assertEquals("+60123456789", shop.riders.single().path("Phone").asText())
    }

    @Test
    fun deliveryRadiusFeeZoneAndPinAreSet() {
        coffeeSettings()
        steps.tap("settingsDelivery")
        steps.tap("deliveryRadius")
        steps.tap("deliveryKm5")
        steps.tap("deliverySave")
        steps.until { shop.delivery.path("MaxKm").asInt() == 5 && steps.shown(hasText("5 km")) }
        // A fee of the shop's own: RM 3 for the first 2 km, then RM 1.50 a km; the rider is still
        // paid the floor (RM 4), and the preview shows the fee at 5 km.
        steps.tap("deliveryFee")
        steps.tap("deliveryPresetCustom")
        steps.type("deliveryCustomFee", "3")
        steps.type("deliveryCustomKm", "2")
        steps.type("deliveryCustomPerKm", "1.50")
        steps.tap("deliverySave")
        steps.until { shop.delivery.path("Fee").path("Preset").asText() == "Custom" && steps.shown(hasTestTag("deliveryRadius")) }
        assertEquals(0, BigDecimal("1.50").compareTo(shop.delivery.path("Fee").path("PerKmFee").decimalValue()))
        val view = backendGet("/api/lite/delivery-pricing")
        assertEquals(0, BigDecimal("4").compareTo(view.path("ShopPaysRider").decimalValue()))
        assertEquals(0, BigDecimal("7.5").compareTo(view.path("Preview")[1].path("Fee").decimalValue()))
        // One free zone out to 1 km.
        steps.tap("deliveryZones")
        steps.tapNode(hasText("Add"))
        steps.tapNode(hasText("Free"))
        steps.tapNode(hasText("Done"))
        steps.until { steps.shown(hasTestTag("zoneRow1")) }
        steps.tapNode(hasText("Save"))
        steps.until { shop.delivery.path("Zones").size() == 1 }
        assertEquals("Shop", shop.delivery.path("Zones")[0].path("WhoDelivers").asText())
        // The pin and address: saving without the pin is refused, the map stand-in's pin is kept.
        steps.tap("deliveryLocation")
        steps.tap("locationSave")
        steps.until { steps.shown(hasTestTag("locationError")) }
        steps.tap("locationMyLocation")
        steps.type("locationAddress", "12 Jalan Telawi 3")
        steps.tap("locationSave")
        steps.until { shop.location.path("Latitude").isNumber && steps.shown(hasTestTag("deliveryRadius")) }
        assertEquals("12 Jalan Telawi 3", shop.location.path("AddressLine").asText())
    }

    @Test
    fun theOnlineShopPausesKeepsItsHoursAndSellsADishOut() {
        coffeeSettings()
        steps.tap("settingsOnlineShop")
        steps.tap("onlineRowHours")
        steps.tap("pause30")
        steps.until { steps.shown(hasTestTag("pauseResume")) }
        assertTrue(shop.pausedUntil!!.isAfter(java.time.Instant.now().plusSeconds(29 * 60)))
        // The usual hours, closed on the suggested day (Friday, 5).
        steps.tap("usualHours")
        steps.tap("hoursClosedDay")
        steps.tap("saveHours")
        steps.until { shop.hours.any { it.path("Day").asInt() == 5 && it.path("Ranges").isEmpty } }
        assertEquals(7, shop.hours.size())
        back()
        // On the counter's menu: Teh Tarik sold out for today, Kopi taken off the app.
        steps.tap("onlineRowMenu")
        steps.type("itemsSearch", "Teh")
        steps.tap("itemRow-$TEH")
        steps.tap("editSoldOut")
        steps.tap("editSave")
        steps.until { TEH in shop.soldOut }
        steps.type("itemsSearch", "Kopi")
        steps.tap("itemRow-$KOPI")
        steps.tap("editOnline")
        steps.tap("editSave")
        steps.until { KOPI in shop.offline }
        val menu = backendGet("/api/lite/online-shop")
        assertEquals(1, menu.path("SoldOutToday").asInt())
        assertEquals(menu.path("Total").asInt() - 1, menu.path("Online").asInt())
    }

    @Test
    fun theOnlineShopsScreeningNameTypesAndLogoAreKept() {
        coffeeSettings()
        // The back office's reviewers ask for more about the fried chicken, and for a reply.
        StandIns.call(backend, "PUT", "/api/lite/online-shop/screening",
            """{"State":"Review","MessageCode":"MoreInformation","Items":["b1000000-0000-4000-8000-000000000008"],"CanReply":true}""")
        steps.tap("settingsOnlineShop")
        steps.tap("screeningShopfrontChoose")
        steps.pickPhoto(hasText("Gallery"), steps.qrPng("shopfront"))
        steps.until { pages.shopfront != null && steps.shown(hasText("Photo saved")) }
        // A blank reply is refused on the device.
        steps.tap("screeningReplySend")
        steps.until { steps.shown(hasText("Reply required")) }
        steps.type("screeningReply", "From Ayam Segar, Klang.")
        steps.tap("screeningReplySend")
        steps.until { pages.replies == listOf("From Ayam Segar, Klang.") }
        // The name and details: a phone with letters is refused on the device, the right one saved.
        steps.tap("onlineRowName")
        steps.type("shopName", "Kopitiam Bangsar Online")
        steps.type("shopPhone", "03-22ab")
        steps.tap("shopNameSave")
        steps.until { steps.shown(hasTestTag("nameError")) }
        steps.type("shopPhone", "03-2282 0000")
        steps.tap("shopNameSave")
        steps.until { shop.name == "Kopitiam Bangsar Online" && pages.details.path("Phone").asText() == "03-2282 0000" }
        // The types the menu suggests, and burgers.
        steps.tap("onlineRowTypes")
        steps.tap("shopType-burger")
        steps.tap("typesSave")
        steps.until { pages.types == listOf("nasilemak", "chicken", "coffee", "burger") }
        // A file that is no picture is refused on the device; a picture is put up and shown.
        steps.tap("onlineRowPictures")
        steps.tap("picturesLogoChange")
        steps.pickPhoto("picturesGallery", "no picture".toByteArray())
        steps.until { steps.shown(hasText("Photo error")) }
        steps.tap("picturesLogoChange")
        steps.pickPhoto("picturesGallery", steps.qrPng("logo"))
        steps.until { steps.shown(hasTestTag("picturesLogoRemove")) && Regex("GET /pictures/\\S+/logo-\\d+\\.webp -> 200").containsMatchIn(backend.dump()) }
    }

    @Test
    @Config(application = NasiCampurApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
    fun aNewMixedRiceShopSignsUpGoesLiveAndIsSetUp() {
        // The counter is pointed at the stand-in through its settings' server URL, then reopened.
        start(com.garnevel.mixedrice.lite.MainActivity::class.java)
        steps.tap("signupHaveCode")
        steps.tap("signupHaveCode")
        steps.tap("settingsLink")
        steps.tap("settingsTechnician")
        steps.type("settingsServerUrl", backend.baseUrl)
        steps.tap("btnServerSave")
        steps.settle(500)
        scenario?.close()
        start(com.garnevel.mixedrice.lite.MainActivity::class.java)

        steps.tap("signupStart")
        // A shop needs a type before it goes on.
        steps.tap("signupTypesContinue")
        assertTrue(steps.shown(hasTestTag("signupTypesContinue")))
        steps.tap("shopType-campur")
        steps.tap("signupTypesContinue")
        steps.type("signupPhone", "0123456789")
        steps.tap("signupSendCode")
        steps.until { backend.sentCodes.isNotEmpty() && steps.shown(hasTestTag("signupCode")) }
        steps.type("signupCode", backend.sentCodes.values.last().code)
        steps.tap("signupVerify")
        // The agree button is enabled once the terms have loaded.
        steps.until { steps.shown(hasTestTag("eula_agree") and isEnabled()) }
        steps.tap("eula_agree")
        steps.type("signupShopName", "Nasi Campur Mak Teh")
        steps.tap("signupMyLocation")
        steps.tap("signupCountryYes")
        steps.type("signupAddress", "1 Jalan Ampang")
        steps.tap("signupShopContinue")
        // The logo made from the shop's initials (drawn on the device; only a photo is uploaded).
        steps.tap("signupLogoMake")
        steps.tap("signupLogoContinue")
        steps.tap("signupServeContinue")
        steps.type("signupOwnerName", "Aminah")
        "482915".forEach { steps.tap("signupPinKey$it") }
        steps.tap("signupCreateShop")
        // The menu, typed in: two dishes.
        steps.tap("signupMenuType")
        for ((dish, price) in listOf("Nasi putih" to "2.00", "Ayam goreng" to "5.50")) {
            steps.type("signupNewName", dish)
            steps.type("signupNewPrice", price)
            steps.tap("signupAddTyped")
        }
        steps.tap("signupSaveMenu")
        steps.tap("signupGoLiveContinue")
        steps.tap("signupHoursContinue")
        // The payment QR, from a photo of it.
        pickPhoto("signupQrPhoto", qrPng(paymentQr("MAK TEH")))
        steps.tap("signupUseQr")
        steps.tap("signupFinish")
        // The sign-up's setup code sets the counter up, and the owner's PIN opens it.
        steps.until(30_000) { steps.shown(hasTestTag("posGrid")) || steps.shown(hasTestTag("btnConfirmFloat")) }
        val signUp = backend.liteSignUps.values.single()
        val shop = backend.liteShops.getValue(signUp.storeId.toString())
        assertTrue(shop.listed)
        assertEquals(paymentQr("MAK TEH"), shop.qrText)
        assertTrue(backend.state.setupCodes.getValue(signUp.setupCode!!).used)
        assertEquals(listOf("Nasi putih", "Ayam goreng"),
            backend.state.table("Product").filter { it.path("StoreId").asText() == signUp.storeId.toString() }.map { it.path("Name").asText() })
    }

    @Test
    fun theCoffeeCounterMovesOutWithTheOwnerPin() {
        start(com.garnevel.coffee.lite.MainActivity::class.java)
        steps.setUp(backend.baseUrl, "CAF347")
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        // No sale waits, so the owner's PIN is asked; the cashier's is not the owner's.
        steps.moveOut("111111", refused = hasTestTag("liteMoveProblem"))
        // The Lite app is opened with the code, which sets up this same counter there.
        val link = generateSequence { shadowOf(activity!!.application).nextStartedActivity }.first { it.data?.scheme == "khaid-lite" }.data!!
        val code = backend.state.setupCodes.getValue(link.getQueryParameter("code")!!)
        assertEquals(backend.state.setupCodes.getValue("CAF347").deviceId, code.deviceId)
        assertFalse(code.used)
        assertEquals("Coffee Counter", link.getQueryParameter("device"))
    }

    @Test
    @Config(application = RetailApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
    fun aMoveLinkMovesTheCoffeeCounterInOnTheLiteApp() {
        // The old coffee app, set up, gets a move code with the owner's PIN (as its move screen does).
        StandIns.call(backend, "POST", "/api/pos-devices/provision", """{"setupCode":"CAF347"}""")
        val reply = StandIns.call(backend, "POST", "/api/lite/move-code", """{"OwnerPin":"123456"}""")
        val code = backend.state.mapper.readTree(reply.substringAfter(' ')).path("Code").asText()
        // The code goes through the Lite app's setup, which takes the server from a setup link's origin.
        val setupLink = java.net.URLEncoder.encode("${backend.baseUrl}/setup?code=$code", "UTF-8")
        val link = "khaid-lite://move?code=$setupLink&shop=Bangsar&device=Coffee%20Counter"
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        scenario = ActivityScenario.launch<com.garnevel.retail.lite.host.MoveInActivity>(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .setClass(app, com.garnevel.retail.lite.host.MoveInActivity::class.java),
        ).also { it.onActivity { a -> activity = a } }
        steps.tap("btnMoveIn")
        steps.until(30_000) { steps.shown(hasTestTag("moveDone")) }
        assertTrue(backend.state.setupCodes.getValue(code).used)
        steps.tap("btnMoveOpen")
        // The start screen now opens the coffee counter the move brought in.
        ActivityScenario.launch(com.garnevel.retail.lite.MainActivity::class.java).use {
            assertEquals(com.garnevel.coffee.lite.MainActivity::class.java.name,
                generateSequence { shadowOf(app).nextStartedActivity }.last().component?.className)
        }
    }

    @Test
    // At w360dp the PIN dialog's window is measured at the platform's preferred dialog width
    // (320dp) and laid out at the screen's, so its composition keeps asking for layout and never
    // idles under the test rule, as any Material 3 AlertDialog holding a full-width text field
    // does there (AppShell at that size completes).
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun theOwnerResetsAForgottenPinWithTheCodeEmailedToHim() {
        coffeeSettings()
        // The back office keeps the free-delivery row (its promotions): the delivery page links there.
        StandIns.call(backend, "PUT", "/api/lite/delivery-pricing/kept", """{"Free":"Promos"}""")
        steps.tap("settingsDelivery")
        steps.tap("deliveryBackOffice")
        steps.tapNode(hasText("Other ways"))
        // The SIM and the network name no country: the market is the one of the network's address.
        steps.until { steps.shown(hasText("Change country")) }
        // A wrong code is refused and counts down its tries.
        steps.type("boPinResetCode", "000000")
        steps.type("boPinResetNewPin", "482915")
        steps.tap("boPinResetSubmit")
        steps.until { steps.shown(hasTestTag("boPinResetError") and hasText("left: 4", substring = true)) }
        // The e-mailed code with a PIN too easy to guess is refused too; a good one is taken.
        steps.type("boPinResetCode", StandIns.lastSentCode(backend)!!)
        steps.type("boPinResetNewPin", "111111")
        steps.tap("boPinResetSubmit")
        steps.until { steps.shown(hasTestTag("boPinResetError") and hasText("PIN weak", substring = true)) }
        steps.type("boPinResetNewPin", "482915")
        steps.tap("boPinResetSubmit")
        steps.until { steps.shown(hasTestTag("boPinResetChanged")) }
        assertEquals("482915", backend.state.table("Employee").first { it.path("IsBackoffice").asBoolean() }.path("Pin").asText())
        // Forgotten again, reset through the owner's Google account (linked earlier, as the start's
        // prompt does): the gate then refuses the old PIN and opens the back office with the new one.
        val signIn = StandIns.call(backend, "POST", "/api/public/khai-lite/auth/google", """{"IdToken":"${GoogleSignInStandIn.idToken("")}"}""")
        val proof = backend.state.mapper.readTree(signIn.substringAfter(' ')).path("AccountProof").asText()
        StandIns.call(backend, "POST", "/api/lite/owner-pin/link/account", """{"AccountProof":"$proof","OwnerPin":"482915"}""")
        steps.tap("boPinForgot")
        steps.until { steps.shown(hasText("New PIN")) }
        compose.onAllNodes(hasSetTextAction() and hasText("New PIN", substring = true))[0].performTextReplacement("593817")
        steps.tapNode(hasText("Continue provider: Google"))
        steps.until { steps.shown(hasTestTag("boPinResetChanged")) }
        steps.type("boLinkPin", "482915")
        steps.tap("boLinkOpen")
        steps.until { steps.shown(hasTestTag("boLinkError")) }
        steps.type("boLinkPin", "593817")
        steps.tap("boLinkOpen")
        steps.until { !steps.shown(hasTestTag("boLinkPin")) }
        assertTrue(generateSequence { shadowOf(activity!!.application).nextStartedActivity }.any { "/launch?code=" in it.dataString.orEmpty() })
    }

    // ---- the app's own screens, step by step ----------------------------------------------

    /** What the device reads from the stand-in at [path], with the device's own token. */
    private fun backendGet(path: String): com.fasterxml.jackson.databind.JsonNode {
        val token = backend.state.tokens.keys.last()
        val connection = java.net.URL(backend.baseUrl + path).openConnection()
        connection.setRequestProperty("Authorization", "Bearer $token")
        return backend.state.mapper.readTree(connection.getInputStream())
    }

    private fun back() {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        steps.settle(150)
    }

    /** A DuitNow merchant QR payload for [merchant], its fields' lengths and its checksum. */
    private fun paymentQr(merchant: String): String {
        fun field(id: String, value: String) = id + "%02d".format(value.length) + value
        val body = field("00", "01") + field("01", "11") +
            field("26", field("00", "A000000615000101") + field("02", "5140123456789")) +
            field("52", "5812") + field("53", "458") + field("58", "MY") + field("59", merchant) + field("60", "KL") + "6304"
        return body + SignUpRules.crc16(body)
    }

    /** [text] drawn as a QR code, as a PNG. */
    private fun qrPng(text: String): ByteArray {
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400)
        val image = java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 400) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Taps [tag], which opens the gallery, and picks a photo holding [png]. */
    private fun pickPhoto(tag: String, png: ByteArray) {
        steps.tap(tag)
        val uri = android.net.Uri.parse("content://com.garnevel.test.gallery/photo.png")
        shadowOf(activity!!.contentResolver).registerInputStreamSupplier(uri) { java.io.ByteArrayInputStream(png) }
        val picker = shadowOf(activity!!).nextStartedActivityForResult
        shadowOf(activity!!).receiveResult(picker.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
        steps.settle(300)
    }

    private fun <A : Activity> start(type: Class<A>) {
        scenario = ActivityScenario.launch(type).also { it.onActivity { a -> activity = a } }
    }

    /** The coffee counter set up with its setup link, the till opened, on to its settings. */
    private fun coffeeSettings() {
        start(com.garnevel.coffee.lite.MainActivity::class.java)
        steps.setUp(backend.baseUrl, "CAF347")
        steps.pin("111111")
        steps.tap("btnConfirmFloat")
        steps.until { steps.shown(hasTestTag("posGrid")) }
        if (steps.shown(hasTestTag("liteMoveSheetLater"))) steps.tap("liteMoveSheetLater")
        steps.tap("tab-Settings")
    }
}
