package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.TicketStatus
import com.garnevel.qsr.lite.di.AppContainer
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** “Today so far” figures for the shift. */
data class ShiftToday(
    val orders: Int,
    val takings: BigDecimal,
    val averageWait: Duration?,
    val perHour: List<HourCount>,
)

/**
 * Today's charged orders of the current till: how many, their takings, the average time from the
 * order being taken to its payment, and the orders per hour of the day they were taken in.
 */
internal suspend fun shiftToday(container: AppContainer): ShiftToday = withContext(Dispatchers.IO) {
    val today = LocalDate.now(container.tenantZone())
    val charged = container.salesStore.ticketsByTill(container.currentTill.salesTillId)
        .filter { it.status == TicketStatus.Completed && it.date == today }
    // Only orders with a recorded payment count towards the wait.
    val waits = charged.mapNotNull { ticket ->
        val paidAt = container.salesStore.paymentsByTicket(ticket.ticketId).maxOfOrNull { it.timestamp }
        paidAt?.let { Duration.between(ticket.timestamp, it) }?.takeUnless { it.isNegative }
    }
    ShiftToday(
        orders = charged.size,
        takings = charged.fold(BigDecimal.ZERO) { acc, t -> acc + t.total },
        averageWait = if (waits.isEmpty()) null else waits.fold(Duration.ZERO) { acc, w -> acc + w }.dividedBy(waits.size.toLong()),
        perHour = charged.groupingBy { it.timestamp.hour }.eachCount().toSortedMap().map { (hour, count) -> HourCount(hour, count) },
    )
}
