package com.garnevel.service.lite.domain

import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.rescaled
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.service.ServicePackageRules

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The service cart as a **pure reduce over [ServiceCartState]**: every cart
 * operation is a function `(state, op) -> state`, deterministic and testable
 * without a store or a UI.
 *
 * An operation that is rejected returns the **same instance** it was given.
 */
object ServiceCartReducer {

    const val ABANDONED_WALK_IN_REASON = "Walk-in left before payment"

    // ───────────────────────────────────────────────────────────────────────
    // Lines
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Adds a **service** line with its provider (if given); that provider
     * becomes the last provider of the cart.
     *  - services do not stack: the same service twice → two lines,
     *  - their quantity is locked ([setQuantity] refuses).
     */
    fun addService(
        state: ServiceCartState,
        product: Product,
        employee: Employee?,
        lineId: UUID,
        tillDate: LocalDate,
        now: OffsetDateTime,
    ): ServiceCartState {
        val line = baseLine(product, lineId, tillDate, now).copy(
            serviceProviderId = employee?.employeeId,
            serviceProviderName = employee?.name,
        )
        // Membership in serviceLineIds is the only thing that marks a line as a service;
        // setQuantity, setProvider, useSession and remove all check it.
        return state.copy(
            lines = state.lines + line,
            serviceLineIds = state.serviceLineIds + lineId,
            lastProviderId = employee?.employeeId ?: state.lastProviderId,
        )
    }

    /**
     * Adds (or stacks) a **retail** product: if a retail line with the same
     * product and no package session exists, its quantity rises instead of
     * opening a second line.
     */
    fun addItem(
        state: ServiceCartState,
        product: Product,
        lineId: UUID,
        tillDate: LocalDate,
        now: OffsetDateTime,
    ): ServiceCartState {
        // Service lines and lines charged with a package session are never stacked onto; only the
        // first matching retail line grows.
        val stackable = state.lines.firstOrNull {
            it.productId == product.productId &&
                it.lineItemId !in state.serviceLineIds &&
                it.servicePackageBalanceId == null
        }
        return if (stackable != null) {
            state.copy(
                lines = state.lines.map {
                    if (it.lineItemId == stackable.lineItemId) {
                        it.copy(quantity = it.quantity + BigDecimal.ONE)
                    } else it
                },
            )
        } else {
            state.copy(lines = state.lines + baseLine(product, lineId, tillDate, now))
        }
    }

    /**
     * Applies the configurator's choices (quantity, prices, description,
     * add-ons and variances) to the fresh line.
     */
    fun applyConfiguredLine(base: LineItem, configured: ConfiguredLine): LineItem =
        base.copy(
            quantity = configured.quantity,
            unitPrice = configured.unitPrice,
            costPrice = configured.costPrice,
            description = configured.description,
            code = configured.code,
            productCategory = configured.productCategory,
            addOnItems = configured.addOnItems,
            varianceCodes = configured.varianceCodes,
        )

    fun setProvider(
        state: ServiceCartState,
        lineId: UUID,
        provider: Employee,
    ): ServiceCartState {
        // Retail lines carry no provider, so an id outside serviceLineIds is rejected and the same
        // instance is returned.
        if (lineId !in state.serviceLineIds) return state
        return state.copy(
            lines = state.lines.map {
                if (it.lineItemId == lineId) {
                    it.copy(
                        serviceProviderId = provider.employeeId,
                        serviceProviderName = provider.name,
                    )
                } else it
            },
            lastProviderId = provider.employeeId,
        )
    }

    /**
     * Sets a line's quantity. Service lines and lines charged with a
     * **package session** refuse it. Quantity ≤ 0 removes the line.
     */
    fun setQuantity(
        state: ServiceCartState,
        lineId: UUID,
        quantity: BigDecimal,
    ): ServiceCartState {
        // An unknown id is rejected before the service and package checks run.
        val line = state.lines.firstOrNull { it.lineItemId == lineId } ?: return state
        if (lineId in state.serviceLineIds) return state
        if (line.servicePackageBalanceId != null) return state
        // Removal goes through remove, so the appointment claim is re-checked just as for an
        // explicit removal.
        if (quantity.signum() <= 0) return remove(state, lineId)
        return state.copy(
            lines = state.lines.map {
                if (it.lineItemId == lineId) {
                    it.copy(
                        quantity = quantity,
                        // The add-ons follow the unit count.
                        addOnItems = it.addOnItems.rescaled(it.quantity, quantity),
                    )
                } else it
            },
        )
    }

    /**
     * Removes a line from the cart. The appointment stays attached only
     * while a remaining service line still carries its product.
     */
    fun remove(state: ServiceCartState, lineId: UUID): ServiceCartState {
        val removed = state.lines.firstOrNull { it.lineItemId == lineId } ?: return state
        // Set-style subtraction drops the one removed line; serviceLineIds is pruned by id below
        // so both stay in step.
        val remaining = state.lines - removed
        val claim = state.appointment
        // Only a service line for the appointment's product keeps the claim; a retail line with
        // the same product does not count.
        val stillClaims = claim != null && remaining.any {
            it.lineItemId in state.serviceLineIds &&
                it.productId == claim.productId
        }
        return state.copy(
            lines = remaining,
            serviceLineIds = state.serviceLineIds - lineId,
            appointment = state.appointment.takeIf { stillClaims },
        )
    }

    // ───────────────────────────────────────────────────────────────────────
    // Customer — attaching/changing it touches the package sessions
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Attaches (or changes) the customer. Changing the customer releases
     * the package sessions on the lines; keeping the same customer keeps
     * them. The appointment survives if it was booked anonymous or for this
     * customer.
     */
    fun attachCustomer(
        state: ServiceCartState,
        customerId: UUID,
        name: String,
        phone: String,
    ): ServiceCartState {
        // Going from no customer to a customer also counts as a change and releases sessions.
        // Re-attaching the same id only refreshes the name and phone.
        val changed = state.customerId != customerId
        val lines = if (changed) {
            // Every line is released, not only service lines, because any line charged to the old
            // customer's balance must drop it.
            state.lines.map(ServicePackageRules::releaseOnLine)
        } else state.lines
        // This filter runs even when the customer is unchanged, so an appointment booked for
        // someone else is dropped on any attach.
        val appointment = state.appointment?.takeIf {
            it.customerId == EMPTY_UUID || it.customerId == customerId
        }
        return state.copy(
            lines = lines,
            customerId = customerId,
            customerName = name,
            customerPhone = phone,
            appointment = appointment,
        )
    }

    /** Drops the customer and releases the package sessions on the lines. */
    fun detachCustomer(state: ServiceCartState): ServiceCartState =
        state.copy(
            lines = state.lines.map(ServicePackageRules::releaseOnLine),
            customerId = null,
            customerName = "",
            customerPhone = "",
            // The appointment survives only if it was booked anonymous.
            appointment = state.appointment?.takeIf { it.customerId == EMPTY_UUID },
        )

    // ───────────────────────────────────────────────────────────────────────
    // Package session consumption
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Attempts to charge a service line against a chosen package balance.
     * Only the cart's own customer's balance applies, only on service lines,
     * and only when [ServicePackageRules.canApply] allows it against the
     * cart's lines plus [otherOpenLines]. A charged line rides as a single
     * unit.
     */
    fun useSession(
        state: ServiceCartState,
        lineId: UUID,
        balance: CustomerPackageBalance,
        operationId: UUID,
        otherOpenLines: List<LineItem> = emptyList(),
    ): ServiceCartState {
        // A balance belonging to any other customer, or any balance while no customer is attached,
        // leaves the state untouched.
        if (!state.hasCustomer || balance.customerId != state.customerId) return state
        val line = state.lines.firstOrNull { it.lineItemId == lineId } ?: return state
        if (line.lineItemId !in state.serviceLineIds) return state // the sessions only apply to services
        // The check runs against this cart's lines plus lines from other open carts, so sessions
        // already claimed elsewhere are counted against the same balance.
        if (!ServicePackageRules.canApply(balance, line, state.lines + otherOpenLines)) return state

        val stamped = ServicePackageRules.applyToLine(line, balance)
        // A line already charged to this same balance keeps its operation id;
        // otherwise the given operation id is used.
        val sharedOperationId = line.servicePackageOperationId
            ?.takeIf { line.servicePackageBalanceId == balance.customerPackageBalanceId }
        // A fresh operation id is used when the line was uncharged or was charged to a different
        // balance.
        val lineOperationId = sharedOperationId ?: operationId
        // The quantity is forced to one whatever the line held before, and setQuantity refuses
        // charged lines, so it stays one until the session is released. The session number is
        // copied from the balance's used count at the moment of charging.
        val newLine = stamped.line.copy(
            quantity = BigDecimal.ONE,
            servicePackageOperationId = lineOperationId,
            servicePackageExpectedUsedSessions = balance.usedSessions,
        )
        return state.copy(
            lines = state.lines.map { if (it.lineItemId == lineId) newLine else it },
        )
    }

    fun releaseSession(state: ServiceCartState, lineId: UUID): ServiceCartState =
        state.copy(
            lines = state.lines.map {
                if (it.lineItemId == lineId) ServicePackageRules.releaseOnLine(it) else it
            },
        )

    // ───────────────────────────────────────────────────────────────────────
    // Tip
    //
    // A tip is only kept when it is positive and has a receiving employee;
    // otherwise it is reset to zero with no employee.
    // ───────────────────────────────────────────────────────────────────────

    fun setTip(
        state: ServiceCartState,
        amount: BigDecimal,
        employeeId: UUID?,
    ): ServiceCartState {
        // A zero or negative amount, or a missing employee, resets both fields together, so a tip
        // never exists without a receiver.
        val set = amount.signum() > 0 && employeeId != null
        return state.copy(
            tipAmount = if (set) amount else BigDecimal.ZERO,
            tipEmployeeId = if (set) employeeId else null,
        )
    }

    // ───────────────────────────────────────────────────────────────────────
    // Appointment
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Seeds the cart from an appointment: its service line, the customer
     * (unless the appointment is anonymous) and the appointment itself.
     */
    fun startFromAppointment(
        appointment: ServiceAppointment,
        line: LineItem,
        customerName: String,
        customerPhone: String,
    ): ServiceCartState = ServiceCartState(
        lines = listOf(line),
        serviceLineIds = setOf(line.lineItemId),
        customerId = appointment.customerId.takeIf { it != EMPTY_UUID },
        customerName = customerName,
        customerPhone = customerPhone,
        appointment = appointment,
        // The line's provider becomes the cart's last provider.
        lastProviderId = line.serviceProviderId,
    )

    // ───────────────────────────────────────────────────────────────────────
    // The charge gate
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Everything that blocks the charge — empty list = the payment may open.
     *  - an empty cart blocks on its own,
     *  - otherwise: lines without a provider, package lines needing a
     *    customer, and package lines whose session is not available.
     */
    fun blockers(
        state: ServiceCartState,
        packages: List<ServicePackage>,
        balanceOf: (UUID) -> CustomerPackageBalance?,
        now: OffsetDateTime,
    ): List<ChargeBlocker> = buildList {
        // An empty cart reports only EmptyCart; the provider and package checks are skipped
        // because there are no lines to check.
        if (state.lines.isEmpty()) {
            add(ChargeBlocker.EmptyCart)
        } else {
            if (state.linesWithoutProvider.isNotEmpty()) add(ChargeBlocker.ProviderMissing)
            if (ServicePackageRules.linesNeedingCustomer(state.lines, packages, state.customerId)
                .isNotEmpty()
            ) add(ChargeBlocker.PackageNeedsCustomer)
            if (ServicePackageRules.linesWithoutSession(state.lines, balanceOf, now).isNotEmpty()) {
                add(ChargeBlocker.SessionNotAvailable)
            }
        }
    }

    // ───────────────────────────────────────────────────────────────────────
    // Walk-in abandon
    // ───────────────────────────────────────────────────────────────────────

    /**
     * The walk-in appointment that an edit dropped from the cart, if any:
     * only a walk-in that was checked in or in service counts as abandoned.
     */
    fun abandonedWalkIn(before: ServiceCartState, after: ServiceCartState): ServiceAppointment? {
        val seed = before.appointment ?: return null
        // The seed survived the edit → nothing was dropped.
        if (after.appointment?.serviceAppointmentId == seed.serviceAppointmentId) return null
        return seed.takeIf {
            it.source == AppointmentSource.WalkIn &&
                (it.status == AppointmentStatus.CheckedIn ||
                    it.status == AppointmentStatus.InService)
        }
    }

    /**
     * The caller supplies the till date and entry time, so the reducer never reads a clock and
     * stays deterministic. A new line always starts at quantity one with status New, priced from
     * the product's selling and buying values.
     */
    private fun baseLine(product: Product, lineId: UUID, tillDate: LocalDate, now: OffsetDateTime) =
        LineItem(
            lineItemId = lineId,
            productId = product.productId,
            quantity = BigDecimal.ONE,
            unitPrice = product.selling,
            costPrice = product.buying,
            description = product.name,
            code = product.code,
            productCategory = product.category,
            status = TicketStatus.New,
            date = tillDate,
            timestamp = now,
        )
}
