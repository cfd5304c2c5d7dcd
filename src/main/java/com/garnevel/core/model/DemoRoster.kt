package com.garnevel.core.model

import java.util.Locale

/**
 * Builds the demo roster sections from the employee list.
 */
object DemoRoster {
    /**
     * "Anyone can log in": every employee who can sign in, sorted by name. Names sort with the
     * `Locale.ROOT` lowercase key.
     */
    fun forAnyone(employees: List<Employee>): List<DemoRosterRow> =
        employees.filter(::canSignIn).map(::toRow).sortedBy { it.name.lowercase(Locale.ROOT) }

    /** The supervisors who can sign in, sorted by name. */
    fun forSupervisors(employees: List<Employee>): List<DemoRosterRow> =
        employees.filter { canSignIn(it) && it.isSupervisor }.map(::toRow).sortedBy { it.name.lowercase(Locale.ROOT) }

    /** The pharmacists who can sign in, sorted by name. */
    fun forPharmacists(employees: List<Employee>): List<DemoRosterRow> =
        employees.filter { canSignIn(it) && it.isPharmacist }.map(::toRow).sortedBy { it.name.lowercase(Locale.ROOT) }

    /** Not a discontinued row and has a PIN. */
    private fun canSignIn(e: Employee) = !e.isDiscontinued && e.pin.isNotBlank()

    /**
     * The name keeps its original case because sorting only lowercases a key.
     */
    private fun toRow(e: Employee) = DemoRosterRow(name = e.name, pin = e.pin, roles = roles(e))

    /**
     * Roles are added in DemoRole declaration order, so rows list them consistently whatever the
     * employee's flags. An employee with several flags gets several roles, and one with none gets
     * an empty list.
     */
    private fun roles(e: Employee): List<DemoRole> = buildList {
        if (e.isSupervisor) add(DemoRole.Supervisor)
        if (e.isCashier) add(DemoRole.Cashier)
        if (e.isWaiter) add(DemoRole.Waiter)
        if (e.isPharmacist) add(DemoRole.Pharmacist)
        if (e.isTechnician) add(DemoRole.Technician)
        if (e.isServiceProvider) add(DemoRole.ServiceProvider)
    }
}
