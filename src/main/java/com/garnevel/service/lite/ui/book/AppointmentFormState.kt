/*
 * Holds one immutable snapshot of an appointment form. It stores the chosen service, provider,
 * date, slot and customer, along with the loaded option lists and the busy, error and result
 * flags. Selections are kept as IDs and resolved against the loaded lists on each read, so an ID
 * absent from its list resolves to null. canSubmit combines these by mode.
 */
package com.garnevel.service.lite.ui.book

import com.garnevel.core.model.Employee
import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict
import com.garnevel.feature.service.AvailabilitySlot
import com.garnevel.service.lite.domain.SellItem
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

data class AppointmentFormState(
    val mode: FormMode,
    val loading: Boolean = true,
    val services: List<SellItem> = emptyList(),
    val serviceId: UUID? = null,
    val providers: List<Employee> = emptyList(),
    val providerId: UUID? = null,
    val dates: List<LocalDate> = emptyList(),
    val date: LocalDate? = null,
    val slots: List<AvailabilitySlot> = emptyList(),
    val slotStart: OffsetDateTime? = null,
    val customerId: UUID? = null,
    val name: String = "",
    val phone: String = "",
    val previousAppointmentId: UUID? = null,
    val busy: Boolean = false,
    val errors: List<AppointmentValidationError> = emptyList(),
    val conflicts: List<AvailabilityConflict> = emptyList(),
    val nobodyFree: Boolean = false,
    val clash: Boolean = false,
    val done: Boolean = false,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Scans services on every read; a null serviceId, or one not yet loaded, gives null, which
     * also blocks canSubmit.
     */
    val service: SellItem? get() = services.find { it.product.productId == serviceId }
    val provider: Employee? get() = providers.find { it.employeeId == providerId }
    /**
     * Example: in Book mode with a service, provider and slot but a blank phone, this is false. In
     * WalkIn mode with a resolved service and busy false, it is true.
     */
    val canSubmit: Boolean
        get() = !busy && service != null && when (mode) {
            FormMode.Book -> provider != null && slotStart != null && name.isNotBlank() && phone.isNotBlank()
            FormMode.WalkIn -> true // only a service is required
        }
}
