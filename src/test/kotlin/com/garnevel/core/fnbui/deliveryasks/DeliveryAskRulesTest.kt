package com.garnevel.core.fnbui.deliveryasks

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The rules the delivery-ask job rests on: which fee and time an accept takes, which ask the
 * counter sees, and how the server's list and refusals are read.
 */
class DeliveryAskRulesTest {

    @Test
    fun anAcceptTakesAFeeUpToTheCapAndATimeWithinBounds() {
        assertEquals(100_000, DeliveryAskLogic.parseFee("1,000"))
        assertNull(DeliveryAskLogic.parseFee("1,000.01"))
        assertNull(DeliveryAskLogic.parseFee("-1"))
        assertEquals(1235, DeliveryAskLogic.parseFee(" 12.345 "))
        // A free delivery is a fee of 0; a bad fee is named before a missing time.
        assertNull(DeliveryAskLogic.missingForYes("0", 5))
        assertEquals(DeliveryAskMissing.Fee, DeliveryAskLogic.missingForYes("abc", null))
        assertEquals(DeliveryAskMissing.Time, DeliveryAskLogic.missingForYes("5", 181))
        assertEquals(DeliveryAskMissing.Time, DeliveryAskLogic.missingForYes("5", null))
    }

    @Test
    fun theCounterSeesAnOpenedAskElseTheMostUrgentNotHidden() {
        fun ask(seconds: Int, status: String = "Asking") = DeliveryAsk(UUID.randomUUID(), status, secondsLeft = seconds, receivedAtMs = 0)
        val soon = ask(30)
        val later = ask(90)
        val answered = ask(60, "Quoted")
        val asks = listOf(later, answered, soon)
        assertEquals(soon, DeliveryAskLogic.toShow(asks, 0, null, emptySet()))
        assertEquals(later, DeliveryAskLogic.toShow(asks, 0, null, setOf(soon.id)))
        // 31 s on, the urgent one has run out.
        assertEquals(later, DeliveryAskLogic.toShow(asks, 31_000, null, emptySet()))
        assertEquals(answered, DeliveryAskLogic.toShow(asks, 0, answered.id, emptySet()))
        assertNull(DeliveryAskLogic.toShow(asks, 91_000, null, emptySet()))
    }

    @Test
    fun theListIsReadLenientlyAndARefusalByItsReason() {
        val id = UUID.randomUUID()
        val asks = DeliveryAskLogic.parseList(
            """{"value":[{"id":"$id","customerName":" Nadia ","distanceKm":"1.5","secondsLeft":60},{"Id":"$id"},{"Id":"x"}]}""",
            1_000,
        )
        assertEquals(listOf(id), asks.map { it.id })
        assertEquals("Nadia", asks[0].customerName)
        assertEquals(1.5, asks[0].distanceKm)
        assertEquals(59, asks[0].secondsLeftAt(2_999))
        assertEquals("Expired", DeliveryAskLogic.reasonOf("\"Expired\""))
        assertEquals("FeeTime", DeliveryAskLogic.reasonOf("""{"Reason":"FeeTime"}"""))
        assertNull(DeliveryAskLogic.reasonOf("Bad Gateway"))
    }
}
