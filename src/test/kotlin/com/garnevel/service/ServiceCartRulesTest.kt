/*
 * Tests the service desk's cart reducer and charge flow directly, without any UI. Each test builds
 * a ServiceCartState from an empty one through addService, addItem, attachCustomer, setProvider,
 * useSession or releaseSession, each fed the state the last returned, and then checks the blockers
 * or the lines. The shared fixtures are a haircut, a five-pack whose package redeems haircut
 * sessions, and a balance builder. The last test drives ChargeFlow with lambdas in place of the
 * real charge and its follow-up.
 */
package com.garnevel.service

import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.Ticket
import com.garnevel.service.lite.domain.ChargeBlocker
import com.garnevel.service.lite.domain.ServiceCartReducer
import com.garnevel.service.lite.domain.ServiceCartState
import com.garnevel.service.lite.ui.checkout.ChargeFlow
import com.garnevel.service.lite.ui.checkout.ChargeOutcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The rules the service desk's sale rests on: what blocks the charge, who may use a package
 * session and what a used session does to its line, and the charge flow's split between a failed
 * charge and a failed follow-up.
 */
class ServiceCartRulesTest {
    /**
     * A fixed instant and the same calendar day, passed to every reducer call, so results do not
     * depend on when the test runs.
     */
    private val now = OffsetDateTime.parse("2026-12-16T10:00:00+08:00")
    private val today = LocalDate.of(2026, 12, 16)
    private val haircut = Product(UUID.randomUUID(), name = "Haircut", selling = BigDecimal("25.00"))
    private val fivePack = Product(UUID.randomUUID(), name = "Haircut 5-Pack", selling = BigDecimal("100.00"))
    private val farah = Employee(UUID.randomUUID(), name = "Farah Aziz")
    private val siti = UUID.randomUUID()
    /**
     * Links the five-pack sold (productId) to the haircut it redeems (serviceProductId); blockers
     * is given this list in each call.
     */
    private val packages = listOf(
        ServicePackage(UUID.randomUUID(), name = "Haircut 5-Pack", productId = fivePack.productId, serviceProductId = haircut.productId, totalSessions = 5),
    )

    /**
     * A five-session balance for the given customer with `used` sessions already taken, redeeming
     * the haircut.
     */
    private fun balance(customer: UUID, used: Int) = CustomerPackageBalance(
        customerPackageBalanceId = UUID.randomUUID(), customerId = customer, servicePackageId = packages[0].servicePackageId,
        totalSessions = 5, usedSessions = used, purchaseDate = now.minusDays(30), serviceProductId = haircut.productId,
    )

    @Test
    fun theChargeWaitsForAProviderOnEachServiceAndACustomerForAPackageSale() {
        val line = UUID.randomUUID()
        val empty = ServiceCartState()
        // An empty cart yields exactly one blocker, EmptyCart.
        assertEquals(listOf(ChargeBlocker.EmptyCart), ServiceCartReducer.blockers(empty, packages, { null }, now))
        // The haircut goes in with a null provider under the id `line`, and the five-pack is added
        // as a plain item after it.
        val cart = ServiceCartReducer.addItem(ServiceCartReducer.addService(empty, haircut, null, line, today, now), fivePack, UUID.randomUUID(), today, now)
        // The comparison is on a list, so the order matters: ProviderMissing comes before
        // PackageNeedsCustomer.
        assertEquals(
            listOf(ChargeBlocker.ProviderMissing, ChargeBlocker.PackageNeedsCustomer),
            ServiceCartReducer.blockers(cart, packages, { null }, now),
        )
        // Giving the haircut line a provider and attaching a customer clears both blockers.
        val ready = ServiceCartReducer.attachCustomer(ServiceCartReducer.setProvider(cart, line, farah), siti, "Siti Hamid", "0123456789")
        assertTrue(ServiceCartReducer.blockers(ready, packages, { null }, now).isEmpty())
    }

    @Test
    fun aSessionIsOnlyTheCartCustomersAndMakesItsLineOneFreeUnitUntilTheCustomerChanges() {
        val line = UUID.randomUUID()
        val cart = ServiceCartReducer.attachCustomer(
            ServiceCartReducer.addService(ServiceCartState(), haircut, farah, line, today, now), siti, "Siti Hamid", "",
        )
        val someoneElses = balance(UUID.randomUUID(), used = 0)
        // assertSame holds only if useSession hands back the very same state instance when the
        // balance belongs to another customer.
        assertSame(cart, ServiceCartReducer.useSession(cart, line, someoneElses, UUID.randomUUID()))
        val sitis = balance(siti, used = 2)
        val used = ServiceCartReducer.useSession(cart, line, sitis, UUID.randomUUID())
        val charged = used.lines.single()
        // Uses compareTo because BigDecimal.equals also compares scale, so 0 and 0.00 would
        // differ.
        assertEquals(0, BigDecimal.ZERO.compareTo(charged.unitPrice))
        assertEquals(sitis.customerPackageBalanceId, charged.servicePackageBalanceId)
        // The line records the balance's used count when it was redeemed: 2 here.
        assertEquals(2, charged.servicePackageExpectedUsedSessions)
        // A visit counted on the last session left makes a second line on the same balance wait.
        val last = balance(siti, used = 4)
        val second = ServiceCartReducer.addService(used, haircut, farah, UUID.randomUUID(), today, now)
        // The first call takes the last session (4 of 5 used) for `line`, and the second asks the
        // same balance for the new line.
        val both = ServiceCartReducer.useSession(ServiceCartReducer.useSession(second, line, last, UUID.randomUUID()), second.lines[1].lineItemId, last, UUID.randomUUID())
        assertNull(both.lines[1].servicePackageBalanceId)
        // Another customer takes the session off and the price comes back.
        val lee = ServiceCartReducer.attachCustomer(used, UUID.randomUUID(), "Lee Wei Ming", "")
        assertNull(lee.lines.single().servicePackageBalanceId)
        assertEquals(0, BigDecimal("25.00").compareTo(lee.lines.single().unitPrice))
    }

    @Test
    fun aReleasedSessionGivesTheLineBackItsDiscount() {
        val line = UUID.randomUUID()
        val cart = ServiceCartReducer.attachCustomer(
            ServiceCartReducer.addService(ServiceCartState(), haircut, farah, line, today, now), siti, "Siti Hamid", "",
        )
        // A 5.00 discount is put on the line before the session is used, so the release below can
        // be checked against it.
        val discounted = cart.copy(lines = cart.lines.map { it.copy(discount = BigDecimal("5.00")) })
        val used = ServiceCartReducer.useSession(discounted, line, balance(siti, used = 0), UUID.randomUUID())
        // Redeeming a session sets the line's discount to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(used.lines.single().discount))
        val released = ServiceCartReducer.releaseSession(used, line).lines.single()
        // Releasing the session brings the earlier 5.00 back.
        assertEquals(0, BigDecimal("5.00").compareTo(released.discount))
    }

    @Test
    fun aFailedChargeIsNoSaleButAFailedFollowUpStillLeavesTheSalePaid() = runBlocking {
        // The charge throws, so the outcome is Failed.
        val failed = ChargeFlow.run(charge = { error("card declined") }, afterCharge = { _, _ -> error("never") })
        assertTrue(failed is ChargeOutcome.Failed)
        val sale = Ticket(UUID.randomUUID(), date = today, timestamp = now)
        val receipt = Receipt(UUID.randomUUID())
        // The charge succeeds with a ticket and receipt, and only the follow-up throws.
        val paid = ChargeFlow.run(charge = { sale to receipt }, afterCharge = { _, _ -> error("commission not written") })
        assertTrue(paid is ChargeOutcome.Paid)
        // The sale stays Paid, and the follow-up's error message is kept on the outcome.
        assertEquals("commission not written", (paid as ChargeOutcome.Paid).followUp.error)
    }
}
