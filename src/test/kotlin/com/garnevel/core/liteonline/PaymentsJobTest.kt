/*
 * Drives LitePaymentsScreen under Robolectric against an in-memory PaymentsClient: a payment QR is
 * fed in through a scanner composable that is only a button, then a bank account and a trusted
 * rider are added. The fake answers each call with a new PaymentsView that it also keeps, so what
 * the screen shows next comes from what it just saved, and each step waits on that view or on a
 * test tag before going on.
 */
package com.garnevel.core.liteonline

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garnevel.core.liteonline.payments.LitePaymentsScreen
import com.garnevel.core.liteonline.payments.PaymentsChange
import com.garnevel.core.liteonline.payments.PaymentsClient
import com.garnevel.core.liteonline.payments.PaymentsPage
import com.garnevel.core.liteonline.payments.PaymentsRules
import com.garnevel.core.liteonline.payments.PaymentsView
import com.garnevel.core.liteonline.payments.QrCheck
import com.garnevel.core.liteonline.payments.QrSummary
import com.garnevel.core.liteonline.payments.TrustedRider
import com.garnevel.core.litesignup.SignUpRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Setting how a shop is paid: the payment QR is scanned and confirmed, bank transfers are turned
 * on with the account they go to, and a rider is trusted with cash.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentsJobTest {
    @get:Rule
    val compose = createComposeRule()

    /** `/api/lite/payments` as far as this job goes, keeping what it is told. */
    private class Shop : PaymentsClient {
        // Starts with no QR, which is what makes the screen ask for one.
        var view = PaymentsView(storeId = "s1", country = "MY", qr = QrSummary(false))
        override fun load() = view
        // A null field in the change means unchanged: each value falls back to the current one, so
        // a change carrying only the bank fields leaves the cash settings as they were.
        override fun save(change: PaymentsChange): PaymentsView {
            view = view.copy(
                cashAtPickup = change.cashAtPickup ?: view.cashAtPickup,
                cashOnDelivery = change.cashOnDelivery ?: view.cashOnDelivery,
                bankTransfer = change.bankTransfer ?: view.bankTransfer,
                bankName = change.bankName ?: view.bankName,
                bankAccountName = change.bankAccountName ?: view.bankAccountName,
                bankAccountNumber = change.bankAccountNumber ?: view.bankAccountNumber,
            )
            return view
        }
        // Returns the same check for any text, naming a payee so the screen has one to show.
        override fun checkText(text: String) = QrCheck(text, "DuitNow", "DuitNow", merchantName = "KEDAI NASI")
        override fun checkPhoto(image: ByteArray, contentType: String) = error("no photo in this job")
        override fun saveQr(text: String): PaymentsView {
            // Ignores the text and records that the shop now has a QR.
            view = view.copy(qr = QrSummary(true, true, "DuitNow", merchantName = "KEDAI NASI"))
            return view
        }
        override fun addRider(phone: String): PaymentsView {
            // Every rider gets id r1 and an empty name; adding one also allows cash on delivery.
            view = view.copy(trustedRiders = view.trustedRiders + TrustedRider("r1", "", phone), cashOnDeliveryAllowed = true)
            return view
        }
        override fun removeRider(riderId: String) = error("not in this job")
    }

    @Test
    fun qrBankAndRiderAreSet() {
        val shop = Shop()
        val body = "00020101021126370016A000000615000101061234560210123456789052045812530345802MY5909KEDAI NASI6002KL6304"
        // crc16 of the body is appended so the scanned text carries a checksum that matches it.
        val qr = body + SignUpRules.crc16(body)
        // The scanner is a plain button that passes qr to onDecoded in place of a camera read; its
        // second parameter is unused.
        compose.setContent {
            LitePaymentsScreen(
                client = shop,
                onClose = {},
                page = PaymentsPage.Payments,
                scanner = { onDecoded, _ -> Button(onClick = { onDecoded(qr) }) { Text("Camera") } },
            )
        }
        // No QR yet: the screen asks for one.
        compose.onNodeWithTag("paymentsQrRequired").assertExists()
        compose.onNodeWithTag("paymentsAddQr").performClick()
        compose.onNodeWithText("Camera").performClick()
        // After the scan the screen offers to use the QR, with the payee shown, before anything is
        // saved.
        compose.waitUntil(5_000) { compose.onAllNodesWithTagCount("paymentsUseQr") > 0 }
        compose.onNodeWithTag("paymentsPayee").assertExists()
        compose.onNodeWithTag("paymentsUseQr").performClick()
        // Waits first for the client to hold the QR, then for the screen to show it.
        compose.waitUntil(5_000) { shop.view.qr.hasQr }
        compose.waitUntil(5_000) { compose.onAllNodesWithTagCount("paymentsQr") > 0 }

        // Bank transfer with no account opens the account page first.
        compose.onNodeWithTag("paymentsBank").performScrollTo().performClick()
        compose.onNodeWithTag("paymentsBankName").performTextInput("Maybank")
        compose.onNodeWithTag("paymentsBankAccountName").performTextInput("Kedai Nasi")
        // Typed with dashes on purpose.
        compose.onNodeWithTag("paymentsBankAccountNumber").performTextInput("1234-5678-90")
        compose.onNodeWithTag("paymentsBankSave").performClick()
        compose.waitUntil(5_000) { shop.view.bankTransfer }
        // The fake stores the number as given, so the dashes were taken out before save was
        // called.
        assertEquals("1234567890", shop.view.bankAccountNumber)
        assertEquals("Maybank", shop.view.bankName)
        // Only the last four digits stay, behind four asterisks: 1234567890 becomes ****7890.
        assertEquals("****7890", PaymentsRules.maskBankAccount(shop.view.bankAccountNumber))

        // A rider trusted with cash.
        compose.waitUntil(5_000) { compose.onAllNodesWithTagCount("paymentsRiders") > 0 }
        // The wait just above holds this tap until the riders row is on screen.
        compose.onNodeWithTag("paymentsRiders").performScrollTo().performClick()
        compose.onNodeWithTag("paymentsRiderPhone").performTextInput("0123456789")
        compose.onNodeWithTag("paymentsAddRider").performClick()
        compose.waitUntil(5_000) { shop.view.trustedRiders.isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTagCount("paymentsRider_r1") > 0 }
        // Set by the fake's addRider, not by any switch on the screen.
        assertTrue(shop.view.cashOnDeliveryAllowed)
    }

    /**
     * Counts matching nodes without asserting, so polling gets 0 rather than a failure while a
     * node is absent.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size
}
