package com.garnevel.service.lite.ui.book

import com.garnevel.core.model.Customer
import com.garnevel.core.model.Employee
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.service.lite.domain.WalkInPlan

/**
 * The walk-in submit orchestration. This takes the already-decided [WalkInPlan] and performs the
 * side effects IN THIS FIXED ORDER for a walk-in with an appointment: **customer upsert →
 * appointment save → start service**.
 *
 * A SALE-ONLY walk-in never saves an appointment — a typed name registers a customer (upsert)
 * before the sale, blank opens a sale with no customer.
 *
 * [startSaleOnly] takes both the provider and the resolved customer in one closure. All
 * parameters are caller-supplied.
 */
object WalkInSubmit {

    /**
     * Only WithAppointment and a named SaleOnly call registerCustomer; the other plans return at
     * once with no side effects.
     */
    suspend fun submit(
        plan: WalkInPlan,
        /** True when a name was typed — only the sale-only path consults it; when false that
         *  path opens the sale without registering a customer. */
        named: Boolean,
        registerCustomer: suspend () -> Customer?,
        save: suspend (ServiceAppointment) -> Unit,
        startFromAppointment: (ServiceAppointment) -> Unit,
        startSaleOnly: (Employee, Customer?) -> Unit,
    ): WalkInResult = when (plan) {
        is WalkInPlan.WithAppointment -> {
            // ORDER: the upsert resolves the customer first, and only a resolved customer's id
            // reaches the row; otherwise the planned appointment is kept as is.
            // Then appointment save, THEN start-service.
            val customer = registerCustomer()
            val walkerRow = if (customer != null) {
                plan.appointment.copy(customerId = customer.customerId)
            } else plan.appointment
            save(walkerRow)
            // Starts from the same row that was saved, so the started service carries the resolved
            // customer id; if save throws, nothing is started.
            startFromAppointment(walkerRow)
            WalkInResult.Started
        }
        // A typed name runs the one upsert and carries the resolved customer as the sale's
        // customer; blank opens the sale with no customer.
        is WalkInPlan.SaleOnly -> {
            // registerCustomer may return null, so a typed name can still open the sale with no
            // customer.
            if (named) startSaleOnly(plan.provider, registerCustomer())
            else startSaleOnly(plan.provider, null)
            WalkInResult.Started
        }
        // These three outcomes pass straight through; nothing is saved or started.
        WalkInPlan.NobodyFree -> WalkInResult.NobodyFree
        is WalkInPlan.Clash -> WalkInResult.Clash(plan.conflicts)
        is WalkInPlan.Invalid -> WalkInResult.Invalid(plan.errors)
    }
}
