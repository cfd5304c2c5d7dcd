/*
 * Walks SignUpScreen through a whole sign-up under Robolectric, from the welcome tap to the setup
 * code, against an in-memory LiteSignUpApi and SignUpStore, checking the view model's step after
 * each screen and what reached the backend. The view model runs on Dispatchers.Main.immediate, so
 * work it posts runs only as Robolectric's main looper is idled; settle does that until a
 * condition holds. The terms page is a plain button calling eulaAccepted, and the QR step is left
 * through scanAgain and publish called on the view model directly.
 */
package com.garnevel.core.litesignup

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.ShopPictureUrls
import com.garnevel.core.litesignup.ui.SignUpActions
import com.garnevel.core.litesignup.ui.SignUpScreen
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.core.signupkit.OtpChannel
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A new shop signs up on the wizard's screens: welcome, the kind, its types, a phone number and
 * the code sent to it, on to the terms; accepting them opens the shop details.
 */
@RunWith(RobolectricTestRunner::class)
class SignUpFlowTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The sign-up backend as far as this job goes: a code is sent and proves the phone, the shop
     * is created, its menu filed, and going live gives the setup code.
     */
    private class Backend : LiteSignUpApi {
        // One entry per code sent, holding the phone; verifyOtp hands the last one back.
        val sentTo = mutableListOf<String?>()
        var created: CreateShopRequest? = null
        var menu: List<DraftItem> = emptyList()
        var live: GoLiveRequest? = null
        // Offers both SMS and email for codes.
        override fun config(country: String) = SignUpConfig(otpChannels = listOf(OtpChannel.Sms, OtpChannel.Email))
        // Every pin resolves to Malaysia with MYR, whatever the coordinates.
        override fun country(proof: String, latitude: Double, longitude: Double) = PinCountry("MY", "MYR", "SST", "Asia/Kuala_Lumpur")
        override fun startOtp(phone: String?, email: String?, channel: OtpChannel, country: String, language: String): OtpChallenge {
            sentTo += phone
            return OtpChallenge("challenge-1", 60)
        }
        override fun verifyOtp(challengeId: String, code: String): OtpProof {
            // Any other challenge or code fails with the 400 error that the view model turns into
            // SignUpErrorKind.CodeWrong, as the code step checks.
            if (challengeId != "challenge-1" || code != "123456") throw SignUpHttpException(400, "CodeWrong", null)
            return OtpProof("proof-1", sentTo.last(), null, emptyList())
        }
        override fun createShop(request: CreateShopRequest, idempotencyKey: String): CreatedShop {
            created = request
            // The token returned here is the one goLive checks for.
            return CreatedShop("A-1001", "store-1", "pos-1", "token-1")
        }
        override fun uploadShopfront(token: String, photo: ByteArray) = error("not in this job")
        override fun starter(token: String) = error("not in this job")
        override fun uploadDishPhoto(token: String, productId: String, jpeg: ByteArray) = error("not in this job")
        override fun topUpLink(token: String, amount: BigDecimal) = error("not in this job")
        override fun credit(token: String) = error("not in this job")
        override fun goLive(token: String, request: GoLiveRequest): GoLiveResult {
            check(token == "token-1")
            live = request
            // The product count comes from the items saved through saveMenu.
            return GoLiveResult(listed = true, products = menu.size, slug = "kedai-nasi", shareUrl = "https://shop.example/kedai-nasi")
        }
        override fun finish(token: String) = FinishResult("482913", null)
        override fun readItems(token: String, file: ByteArray, fileName: String, contentType: String) = error("not in this job")
        override fun readMenu(token: String, photo: ByteArray, contentType: String) = error("not in this job")
        // Items add to the saved menu across calls; ids run p0, p1 and on by position within this
        // call only.
        override fun saveMenu(token: String, items: List<DraftItem>, onKhaiDelivery: Boolean): SavedMenu {
            menu = menu + items
            return SavedMenu(items.size, items.mapIndexed { i, d -> SavedItem("p$i", d.name, true) })
        }
        override fun uploadShopPicture(token: String, kind: ShopPictureKind, webp: ByteArray): ShopPictureUrls = error("not in this job")
        override fun googleSignIn(idToken: String) = error("not in this job")
    }

    /**
     * Keeps the wizard snapshot in memory, so the test can read what would survive a restart.
     */
    private class Store : SignUpStore {
        var saved: SignUpSnapshot? = null
        override fun load() = saved
        override fun save(snapshot: SignUpSnapshot) { saved = snapshot }
        override fun clear() { saved = null }
        override fun deviceId() = "device-1"
    }

    /**
     * Set before the screen starts, so settle's failure message can read the view model's state.
     */
    private lateinit var current: SignUpViewModel
    private fun vm() = current

    /** Lets the backend calls come back to the main thread until [done]. */
    private fun settle(done: () -> Boolean) {
        // Gives up after five seconds, putting the step, country lookup, latitude and error in the
        // message.
        val until = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { vm().state.value.let { "the sign-up did not move on: ${it.step} ${it.countryLookup} ${it.latitude} ${it.error}" } }
            // Runs what the view model posted to the main looper, then sleeps briefly so work off
            // the main thread can finish.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Lets Compose catch up with the last state before the next tap.
        compose.waitForIdle()
    }

    @Test
    fun aNewShopSignsUpGoesLiveAndGetsItsSetupCode() {
        val backend = Backend()
        val store = Store()
        // A SupervisorJob keeps one failed launch from cancelling the view model's other work.
        val vm = SignUpViewModel(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), backend, store, null, "en", "MY", "Food")
        current = vm
        compose.setContent {
            // The screen reads the state through collectAsState, so it recomposes on each change.
            val s by vm.state.collectAsState()
            LiteTheme {
                SignUpScreen(
                    vm, s,
                    SignUpActions(
                        haveCode = {}, signIn = {}, google = {}, takeLogo = {}, pickLogo = {}, pickShopPhoto = {},
                        fitting = false, useFit = { _, _, _, _ -> }, scanMenu = {}, pickMenuPhotos = {}, menuPhotoPath = null,
                        chooseFile = {}, takeListPhoto = {}, scanQr = {}, pickQrPhoto = {}, pickDishPhoto = {},
                        eula = {
                            Column {
                                Text("Terms of use")
                                // Version 3 is the one later expected on the create-shop request.
                                Button(onClick = { vm.eulaAccepted("3") }) { Text("I agree") }
                            }
                        },
                        setupCodeBox = {},
                    ),
                )
            }
        }
        compose.onNodeWithTag("signupStart").performClick()
        compose.onNodeWithTag("signupKindMixedRice").performClick()
        compose.onNodeWithTag("signupKindContinue").performClick()
        compose.waitForIdle()
        assertEquals(SignUpStep.ShopTypes, vm.state.value.step)
        // Choosing the kind sets vm.kind as well as moving the step on.
        assertEquals(LiteKind.MixedRice, vm.kind)

        // A shop needs at least one type.
        compose.onNodeWithTag("signupTypesContinue").performClick()
        // Continuing with no type picked leaves the step unchanged.
        assertEquals(SignUpStep.ShopTypes, vm.state.value.step)
        compose.onNodeWithTag("shopType-campur").performClick()
        compose.onNodeWithTag("signupTypesContinue").performClick()
        compose.waitForIdle()
        assertEquals(SignUpStep.Contact, vm.state.value.step)

        compose.onNodeWithTag("signupPhone").performTextInput("0123456789")
        compose.onNodeWithTag("signupSendCode").performClick()
        // settle rather than waitForIdle, since the step changes only after startOtp returns
        // through the main looper.
        settle { vm.state.value.step == SignUpStep.Code }
        // The local number 0123456789 goes out as +60123456789: the leading 0 dropped and the
        // Malaysian prefix added.
        assertEquals(listOf<String?>("+60123456789"), backend.sentTo)

        // A wrong code keeps the owner on the code step with the problem shown.
        compose.onNodeWithTag("signupCode").performTextInput("111111")
        compose.onNodeWithTag("signupVerify").performClick()
        settle { vm.state.value.error != null }
        // The error kind comes from the code name carried by the backend's exception.
        assertEquals(SignUpErrorKind.CodeWrong, vm.state.value.error?.kind)
        assertEquals(SignUpStep.Code, vm.state.value.step)

        // performTextInput appends, so the wrong code is cleared first; otherwise the field would
        // hold 111111123456.
        vm.setCode("")
        compose.onNodeWithTag("signupCode").performTextInput("123456")
        compose.onNodeWithTag("signupVerify").performClick()
        settle { vm.state.value.step == SignUpStep.Eula }
        compose.onNodeWithText("Terms of use").assertExists()
        // The wizard is kept, so a restart would come back to the terms.
        assertEquals(SignUpStep.Eula, store.saved?.step)
        // The proof returned by verifyOtp is saved with the step.
        assertEquals("proof-1", store.saved?.signUpProof)

        compose.onNodeWithText("I agree").performClick()
        compose.waitForIdle()
        // Accepting the terms moves on straight away, with no backend call to settle.
        assertEquals(SignUpStep.Shop, vm.state.value.step)

        // The shop: its name, the pin (the map's stand-in here), the country it is in, the address.
        compose.onNodeWithTag("signupShopName").performTextInput("Kedai Nasi")
        compose.onNodeWithTag("signupMyLocation").performScrollTo().performClick()
        // Waits for the country lookup that the fake's country call answers.
        settle { vm.state.value.countryLookup == CountryLookup.Found }
        compose.onNodeWithTag("signupCountryYes").performScrollTo().performClick()
        compose.onNodeWithTag("signupAddress").performScrollTo().performTextInput("1 Jalan Ampang")
        compose.onNodeWithTag("signupShopContinue").performClick()
        compose.waitForIdle()
        assertEquals(SignUpStep.Logo, vm.state.value.step)

        compose.onNodeWithTag("signupLogoLater").performClick()
        compose.onNodeWithTag("signupServeContinue").performClick()
        compose.onNodeWithTag("signupOwnerName").performTextInput("Aminah")
        "482915".forEach { compose.onNodeWithTag("signupPinKey$it").performScrollTo().performClick() }
        // Creating the shop uses the owner name and the PIN keyed in just above.
        compose.onNodeWithTag("signupCreateShop").performClick()
        // settle, since the step moves only after createShop returns.
        settle { vm.state.value.step == SignUpStep.Menu }
        val created = backend.created!!
        assertEquals(LiteKind.MixedRice, created.kind)
        assertEquals("Kedai Nasi", created.shopName)
        assertEquals("MY", created.country)
        // The version passed to eulaAccepted reaches the request.
        assertEquals("3", created.eulaVersion)
        // The type tag picked on the types step.
        assertEquals(listOf("campur"), created.shopTypes)

        // The menu, typed in.
        compose.onNodeWithTag("signupMenuType").performClick()
        compose.onNodeWithTag("signupNewName").performScrollTo().performTextInput("Nasi lemak")
        compose.onNodeWithTag("signupNewPrice").performScrollTo().performTextInput("6.50")
        compose.onNodeWithTag("signupAddTyped").performScrollTo().performClick()
        compose.onNodeWithTag("signupSaveMenu").performClick()
        settle { vm.state.value.step == SignUpStep.GoLive }
        assertEquals(listOf("Nasi lemak"), backend.menu.map { it.name })
        // listedCount follows the one dish saved.
        assertEquals(1, vm.state.value.listedCount)

        // Going online: pickup only, the usual hours, no payment QR yet.
        compose.onNodeWithTag("signupDelivery").performScrollTo().performClick()
        compose.onNodeWithTag("signupGoLiveContinue").performClick()
        compose.onNodeWithTag("signupHoursContinue").performClick()
        compose.waitForIdle()
        // After the hours the wizard stops at the payment QR step.
        assertEquals(SignUpStep.PayQr, vm.state.value.step)
        // The QR step is left through the view model itself; publish then sends goLive.
        vm.scanAgain()
        vm.publish()
        settle { vm.state.value.step == SignUpStep.Live }
        val live = backend.live!!
        // goLive received the pickup and delivery choices made on the go-live step.
        assertEquals(true, live.pickup)
        assertEquals(false, live.delivery)
        compose.onNodeWithTag("signupShareUrl").assertExists()

        // Finishing calls finish on the backend, whose code the state then holds.
        compose.onNodeWithTag("signupFinish").performClick()
        settle { vm.state.value.setupCode != null }
        assertEquals("482913", vm.state.value.setupCode)
        // With the setup code in hand the wizard sits on its last step.
        assertEquals(SignUpStep.Finish, vm.state.value.step)
    }
}
