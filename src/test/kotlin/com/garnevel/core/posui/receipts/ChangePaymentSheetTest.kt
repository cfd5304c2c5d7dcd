/*
 * Drives a TenderCorrectionController both through ChangePaymentSheet and by direct calls. Its
 * scope and io both use Dispatchers.Unconfined, so each controller call runs its coroutine work on
 * the calling thread until that work first suspends. The sheet reads controller.state through
 * collectAsState and passes every user action back to a controller method, so screen and
 * controller share one state flow. Persistence is a lambda that records the
 * TenderCorrection.Result it receives, and the tests assert on that record. The first test goes
 * through PIN, tender choice, reason and confirm on screen; the second checks that a PIN lookup
 * finishing after the receipt was switched does not approve the new receipt.
 */
package com.garnevel.core.posui.receipts

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.posui.R
import com.garnevel.feature.checkout.TenderCorrection
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Changing a cash sale to QR through the sheet: a wrong supervisor PIN is refused, the right one
 * opens the tender choice, and confirming with a reason voids the cash line and rings the same
 * total as QR.
 */
@RunWith(RobolectricTestRunner::class)
class ChangePaymentSheetTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Resolves string resources, so assertions match the text the sheet actually shows in the test
     * locale.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun supervisorMovesACashSaleToQr() {
        // Two payment types with distinct ids and channels; the controller offers whatever
        // paymentTypes returns, and the test later taps the option whose tag ends in this QR
        // type's code.
        val cash = PaymentType(paymentTypeId = UUID(0, 1), code = "CASH", name = "Cash", paymentChannel = PaymentChannel.Cash)
        val qr = PaymentType(paymentTypeId = UUID(0, 2), code = "QR", name = "QR", paymentChannel = PaymentChannel.QR)
        val total = BigDecimal("10.00")
        // A sale settled by one cash line whose amount and tendered both equal the total, so no
        // change is involved.
        val receipt = Receipt(
            receiptId = UUID(0, 3),
            no = "R-0001",
            totalAfterTax = total,
            payments = listOf(
                Payment(paymentId = UUID(0, 4), paymentTypeId = cash.paymentTypeId, name = "Cash", code = "CASH", amount = total, tendered = total),
            ),
        )
        // The lookup below returns this employee only when the typed PIN equals its pin; any other
        // PIN yields null, which the sheet must report as invalid.
        val supervisor = Employee(UUID(0, 5), "Siti", pin = "4321", isSupervisor = true)
        // Stays null until persist runs, which lets the test show that nothing is saved before
        // confirm.
        var saved: TenderCorrection.Result? = null
        // persist returns the original receipt with its payments replaced by the voided lines
        // followed by the created ones.
        val controller = TenderCorrectionController(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            paymentTypes = { listOf(cash, qr) },
            supervisorByPin = { pin -> supervisor.takeIf { it.pin == pin } },
            persist = { original, correction ->
                saved = correction
                original.copy(payments = correction.voided + correction.created)
            },
            newId = { UUID.randomUUID() },
            io = Dispatchers.Unconfined,
        )
        compose.setContent {
            val state by controller.state.collectAsState()
            ChangePaymentSheet(
                state = state,
                onSubmitPin = controller::submitPin,
                onSelectType = controller::selectType,
                onEnterSplitMode = controller::enterSplitMode,
                onSetSplitAmount = controller::setSplitAmount,
                onAddSplitEntry = controller::addSplitEntry,
                onRemoveSplitEntry = controller::removeSplitEntry,
                onSetReason = controller::setReason,
                onConfirm = controller::confirm,
                onCancel = controller::cancel,
            )
        }
        // begin is called after setContent, and waitForIdle lets the PIN stage compose before any
        // text is typed into it.
        controller.begin(receipt)
        compose.waitForIdle()

        compose.onNodeWithTag("changePaymentPinField").performTextInput("1111")
        compose.onNodeWithTag("btnChangePaymentPinOk").performClick()
        compose.onNodeWithText(context.getString(R.string.change_payment_pin_invalid)).assertIsDisplayed()

        // performTextInput adds to what the field already holds, so the wrong PIN is cleared
        // first.
        compose.onNodeWithTag("changePaymentPinField").performTextClearance()
        compose.onNodeWithTag("changePaymentPinField").performTextInput("4321")
        compose.onNodeWithTag("btnChangePaymentPinOk").performClick()

        compose.onNodeWithTag("changePaymentType-QR").performClick()
        compose.onNodeWithTag("changePaymentReason").performTextInput("Customer paid by QR")
        assertNull(saved)
        compose.onNodeWithTag("btnChangePaymentConfirm").performClick()

        // Throws if confirm did not reach persist.
        val result = saved!!
        // Exactly one line is voided, and it is the cash payment.
        assertEquals(listOf(TicketStatus.Void), result.voided.map { it.status })
        // Exactly one line is created: QR for the full 10.00, so the receipt total is unchanged.
        assertEquals(listOf("QR" to total), result.created.map { it.code to it.amount })
        compose.onNodeWithText(context.getString(R.string.change_payment_corrected_body)).assertIsDisplayed()
        // Dismissing the confirmation must close the sheet's done stage.
        compose.onNodeWithTag("btnChangePaymentOk").performClick()
        compose.onNodeWithTag("changePaymentDone").assertDoesNotExist()
    }

    @Test
    fun aPinEnteredForAnEarlierReceiptDoesNotApproveTheNextOne() {
        val cash = PaymentType(paymentTypeId = UUID(0, 1), code = "CASH", name = "Cash", paymentChannel = PaymentChannel.Cash)
        val qr = PaymentType(paymentTypeId = UUID(0, 2), code = "QR", name = "QR", paymentChannel = PaymentChannel.QR)
        val total = BigDecimal("10.00")
        // Builds a receipt per n with its own receipt and payment ids, e.g. sale(1) and sale(2)
        // differ only in those ids and number.
        val sale = { n: Long ->
            Receipt(
                receiptId = UUID(1, n),
                no = "R-000$n",
                totalAfterTax = total,
                payments = listOf(
                    Payment(paymentId = UUID(2, n), paymentTypeId = cash.paymentTypeId, name = "Cash", code = "CASH", amount = total, tendered = total),
                ),
            )
        }
        // The lookup waits on this deferred, so the test decides when the supervisor answer
        // arrives.
        val lookup = CompletableDeferred<Employee?>()
        var saved: TenderCorrection.Result? = null
        val controller = TenderCorrectionController(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            paymentTypes = { listOf(cash, qr) },
            supervisorByPin = { lookup.await() },
            persist = { original, correction ->
                saved = correction
                original
            },
            newId = { UUID.randomUUID() },
            io = Dispatchers.Unconfined,
        )
        // The supervisor's PIN is still being looked up when the cashier closes the sheet and
        // opens another receipt.
        controller.begin(sale(1))
        // The lookup for the first receipt suspends on await; cancel and begin(sale(2)) then run
        // while it is still pending.
        controller.submitPin("4321")
        controller.cancel()
        controller.begin(sale(2))
        // Completing the deferred resumes the stale lookup inline on this thread, because the
        // dispatcher is Unconfined.
        lookup.complete(Employee(UUID(0, 5), "Siti", pin = "4321", isSupervisor = true))

        // The late answer belongs to the first receipt, so the second must still be waiting for
        // its own PIN.
        assertEquals(TenderCorrectionStage.Pin, controller.state.value.stage)
        controller.selectType(qr)
        controller.setReason("Customer paid by QR")
        // Type, reason and confirm without approval must not reach persist.
        controller.confirm()
        assertNull(saved)
    }
}
