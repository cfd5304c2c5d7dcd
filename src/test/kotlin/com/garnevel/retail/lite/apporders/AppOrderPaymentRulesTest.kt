package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.wire.JsonCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules retail's app orders rest on for a transfer slip and a refusal: what a handover
 * collects, when it may be charged, who a payment waits for, where a refused order is listed.
 */
class AppOrderPaymentRulesTest {

    private fun order(fields: String): OrderRequest = JsonCodec.decodeOrderRequest(
        """{"OrderRequestId":"0c000000-0000-4000-8000-000000000001","Method":"PickUp","Channel":"WebStore",$fields}""",
    )

    @Test
    fun anUncheckedSlipHoldsTheHandoverUntilThePaymentIsVerified() {
        val slip = order(""""Status":"ReadyForPickup","PaymentMethod":"BankTransfer","PaymentProofStoreId":"p1"""")
        assertEquals(HandoverPayment.SlipToCheck, AppOrderLogic.handoverPayment(slip))
        assertFalse(AppOrderLogic.canChargeHandover(slip))
        // Someone is checking the slip: the payment waits on nobody.
        assertNull(AppOrderLogic.payWaitingFor(slip))
        val verified = order(""""Status":"ReadyForPickup","PaymentMethod":"BankTransfer","PaymentStatus":"Verified"""")
        assertEquals(HandoverPayment.PaidInApp, AppOrderLogic.handoverPayment(verified))
        assertTrue(AppOrderLogic.canChargeHandover(verified))
    }

    @Test
    fun aTransferWithoutASlipWaitsOnTheShopWhileNew() {
        assertEquals("Shop", AppOrderLogic.payWaitingFor(order(""""Status":"Pending","PaymentMethod":"QR"""")))
        // Cash is collected at the counter: nothing to wait for.
        assertEquals(HandoverPayment.CashAtPickup, AppOrderLogic.handoverPayment(order(""""Status":"ReadyForPickup"""")))
    }

    @Test
    fun aRefusedOrderIsClosedAndListedAsRefused() {
        val refused = order(""""Status":"Rejected","RejectReasonCode":"SuspectedFraud"""")
        assertEquals(AppOrderStage.Closed, AppOrderLogic.stage(refused))
        assertEquals(AppOrderLogic.ListKind.Refused, AppOrderLogic.listKind(refused, AppOrderStage.Closed))
        assertTrue(AppOrderLogic.finished(refused, AppOrderStage.Closed))
    }
}
