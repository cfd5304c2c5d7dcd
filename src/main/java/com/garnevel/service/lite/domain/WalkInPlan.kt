package com.garnevel.service.lite.domain

import com.garnevel.core.model.Employee
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict

/**
 * Resultado do roteamento de walk-in.
 */
public sealed interface WalkInPlan {

    /** Atendimento com agendamento para o [provider]. */
    public data class WithAppointment(
        val provider: Employee,
        val appointment: ServiceAppointment,
    ) : WalkInPlan

    /** Ninguém livre no momento. */
    public data object NobodyFree : WalkInPlan

    /** O [provider] tem conflitos de disponibilidade. */
    public data class Clash(
        val provider: Employee,
        val conflicts: List<AvailabilityConflict>,
    ) : WalkInPlan

    /** Apenas venda com o [provider], sem agendamento. */
    public data class SaleOnly(val provider: Employee) : WalkInPlan

    /**
     * Agendamento rejeitado pelos erros de validação.
     */
    public data class Invalid(val errors: List<AppointmentValidationError>) : WalkInPlan
}
