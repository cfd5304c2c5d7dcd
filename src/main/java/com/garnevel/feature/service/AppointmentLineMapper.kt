package com.garnevel.feature.service

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Pure derivation: an appointment → the ticket [LineItem] it becomes on check-in. It places ONE
 * unit of [product] on the bill at [resolvedUnitPrice], taxed per [tax], and pins the
 * appointment's booked provider as the performer (null when the appointment has none). [note] is
 * kept only when there is a provider. The line starts as [TicketStatus.New], stamped with the
 * caller's [tillDate] and [timestamp]. It modifies nothing and returns the line together with the
 * appointment's customer id, customer name (empty when unset) and its [AppointmentLineContext].
 */
object AppointmentLineMapper {

    /**
     * lineId, tillDate and timestamp come from the caller, so equal inputs always give an equal
     * line.
     */
    internal fun map(
        appointment: ServiceAppointment,
        product: Product,
        resolvedUnitPrice: BigDecimal,
        note: String?,
        tax: ServiceTaxInput,
        tillDate: LocalDate,
        timestamp: OffsetDateTime,
        lineId: UUID,
    ): MappedAppointmentLine {
        // Holds the appointment id, service definition and source, returned alongside the line.
        val context = AppointmentLineContext(
            appointmentId = appointment.serviceAppointmentId,
            serviceDefinitionId = appointment.serviceDefinitionId,
            source = appointment.source,
        )
        // Quantity is always one unit, whatever the duration. With employeeId equal to EMPTY_UUID,
        // the performer is null and a non-null note is dropped too.
        val line = LineItem(
            lineItemId = lineId,
            productId = product.productId,
            quantity = BigDecimal.ONE,
            // unit_price is the resolved price handed in by the caller.
            unitPrice = resolvedUnitPrice,
            costPrice = product.buying,
            description = product.name,
            code = product.code,
            productCategory = product.category,
            tax = tax.amount,
            taxRate = tax.rate,
            taxScheme = tax.scheme,
            taxCategoryCode = tax.categoryCode,
            taxId = tax.taxId,
            date = tillDate,
            timestamp = timestamp,
            status = TicketStatus.New,
            kitchenType = product.kitchenType,
            // The performer; null when the appointment has no provider.
            serviceProviderId = appointment.employeeId.takeIf { it != EMPTY_UUID },
            notes = note?.takeIf { appointment.employeeId.takeIf { id -> id != EMPTY_UUID } != null },
        )
        // A null customer name becomes an empty string; customerId passes through unchanged.
        return MappedAppointmentLine(line, appointment.customerId, appointment.customerName ?: "", context)
    }
}
