/*
 * Unit tests for LiteFnbOrderLogic and LiteOrderChit on plain OrderRequest values. They cover how
 * per-line answers fold into one reply, which stage an accepted order is in, when a kitchen chit
 * is due, and what hand-over does. Every order comes from order() with the same two lines, latte
 * and cake, and defaults to pending, cash and pickup, so each test changes only what it is about.
 */
package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.time.OffsetDateTime
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the app-orders hub answers, cooks and hands over by. */
class LiteFnbOrderLogicTest {
    /**
     * lineId is set because answers are keyed by line id.
     */
    private val latte = OrderLine(productId = UUID.randomUUID(), name = "Latte", lineId = UUID.randomUUID())
    private val cake = OrderLine(productId = UUID.randomUUID(), name = "Cake", lineId = UUID.randomUUID())

    /**
     * Each call gets a fresh orderRequestId, so two orders built here never share an id.
     */
    private fun order(
        status: OrderRequestStatus = OrderRequestStatus.Pending,
        paymentMethod: String = OrderRequest.PAY_CASH,
        method: DeliveryOptions = DeliveryOptions.PickUp,
    ) = OrderRequest(
        orderRequestId = UUID.randomUUID(),
        status = status,
        channel = OrderChannel.WebStore,
        paymentMethod = paymentMethod,
        method = method,
        items = listOf(latte, cake),
    )

    @Test
    fun answersAcceptProposeOrRefuse() {
        val o = order()
        // Only the latte is answered, yet the result is Accept, so a line missing from the map
        // does not block acceptance.
        assertEquals(LiteAnswer.Accept, LiteFnbOrderLogic.answer(o, mapOf(latte.lineId!! to LineAnswer.Make)))
        // A single Cant among the lines gives Propose. It carries a decision for every line in
        // order, "Make" even for the unanswered latte, plus the product ids that cannot be made.
        assertEquals(
            LiteAnswer.Propose(
                listOf(com.garnevel.core.model.KhaiDecision(latte.lineId!!, "Make"), com.garnevel.core.model.KhaiDecision(cake.lineId!!, "Cant")),
                setOf(cake.productId),
            ),
            LiteFnbOrderLogic.answer(o, mapOf(cake.lineId!! to LineAnswer.Cant)),
        )
        // When every line is Cant, the reply is AllCant with all product ids.
        assertEquals(
            LiteAnswer.AllCant(setOf(latte.productId, cake.productId)),
            LiteFnbOrderLogic.answer(o, mapOf(latte.lineId!! to LineAnswer.Cant, cake.lineId!! to LineAnswer.Cant)),
        )
    }

    @Test
    fun anUnpaidTransferWaitsBeforeTheKitchen() {
        // An accepted order paid by PAY_QR waits in AwaitingPayment, while the same order paid in
        // cash goes straight to Cooking.
        val transfer = LiteAppOrder(order(OrderRequestStatus.Accepted, OrderRequest.PAY_QR))
        assertEquals(LiteStage.AwaitingPayment, LiteFnbOrderLogic.stage(transfer))
        assertEquals(LiteStage.Cooking, LiteFnbOrderLogic.stage(LiteAppOrder(order(OrderRequestStatus.Accepted))))
        // Its chit is held back too, even when this device answered it.
        assertEquals(emptyList<LiteAppOrder>(), LiteOrderChit.due(listOf(transfer), setOf(transfer.id), emptySet()))
    }

    @Test
    fun chitIsDueOnceForAnOrderAnsweredHere() {
        val cooking = LiteAppOrder(order(OrderRequestStatus.Accepted))
        val elsewhere = LiteAppOrder(order(OrderRequestStatus.Accepted))
        // The arguments are the orders, the ids answered on this device, and the ids whose chit is
        // already done. Only cooking qualifies, and a second call with its id in the last set
        // returns nothing.
        assertEquals(listOf(cooking), LiteOrderChit.due(listOf(cooking, elsewhere), setOf(cooking.id), emptySet()))
        assertEquals(emptyList<LiteAppOrder>(), LiteOrderChit.due(listOf(cooking), setOf(cooking.id), setOf(cooking.id)))
    }

    @Test
    fun handOverCompletesPickupsAndDispatchesDeliveries() {
        // A ready pickup completes and a ready delivery dispatches. Once pickedUpAt is set, the
        // delivery needs no action.
        assertEquals(HandoverAction.Complete, LiteFnbOrderLogic.handover(LiteAppOrder(order(OrderRequestStatus.ReadyForPickup))))
        val delivery = order(OrderRequestStatus.ReadyForPickup, method = DeliveryOptions.Delivery)
        assertEquals(HandoverAction.Dispatch, LiteFnbOrderLogic.handover(LiteAppOrder(delivery)))
        assertEquals(HandoverAction.None, LiteFnbOrderLogic.handover(LiteAppOrder(delivery, pickedUpAt = OffsetDateTime.now())))
    }
}
