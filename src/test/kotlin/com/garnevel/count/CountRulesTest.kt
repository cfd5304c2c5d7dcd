/*
 * Checks the count app's domain rules on small fixed inputs: the counting tape's pack arithmetic,
 * how StockTakeFactory fills a row by count mode, how held early counts filter rows and become
 * postable, conflict and earlier-count detection across closing days, offline PIN resolution with
 * the attempt limiter, and the session setup view model's date and start rules. Every test builds
 * its own objects from the shared clock, store id and product. The stores run on an in-memory
 * SecureStore, so no test depends on another's state.
 */
package com.garnevel.count

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.SecureStore
import com.garnevel.core.sync.PackOption
import com.garnevel.count.domain.CountJoin
import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.CountSession
import com.garnevel.count.domain.CountSessionStore
import com.garnevel.count.domain.CountTape
import com.garnevel.count.domain.EmployeeRoster
import com.garnevel.count.domain.HeldCount
import com.garnevel.count.domain.HeldCountStore
import com.garnevel.count.domain.PinResolution
import com.garnevel.count.domain.StockTakeFactory
import com.garnevel.count.domain.earlierCounts
import com.garnevel.count.domain.findConflicts
import com.garnevel.count.domain.overlapToDecide
import com.garnevel.count.domain.resolveEmployeePin
import com.garnevel.count.net.LocationClient
import com.garnevel.count.ui.pin.resolutionOutcome
import com.garnevel.count.ui.session.SessionSetupContainer
import com.garnevel.count.ui.session.SessionSetupViewModel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the count app's view models rest on. */
class CountRulesTest {
    /**
     * Fixed clock at a +8 offset. Every date the tests derive (today, closing days, the
     * ready-to-post instant) comes from it, so results don't move with the real time.
     */
    private val now = OffsetDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneOffset.ofHours(8))
    /**
     * Store id shared by every row and held count, so the store never separates the rows these
     * tests compare.
     */
    private val store = UUID.fromString("51000000-0000-4000-8000-000000000001")
    /**
     * The product id is random, so tests always refer to it through water.productId rather than a
     * literal.
     */
    private val water = Product(productId = UUID.randomUUID(), name = "Water", code = "9556001000019")

    /**
     * Builds a session for the given closing day and mode, with the other fields fixed and a fresh
     * random id. The join stays null unless a test joins an earlier day.
     */
    private fun session(closing: LocalDate, mode: CountMode, join: CountJoin? = null) =
        CountSession(closing, now, "Backroom", "Aisyah", UUID.randomUUID(), null, mode, join)

    /**
     * Builds a stock-take row for this store at the shared timestamp, with countedUnit parsed from
     * the string and Draft status unless another is given.
     */
    private fun row(product: UUID, closing: LocalDate, count: String, status: StockTakeStatus = StockTakeStatus.Draft) =
        StockTake(UUID.randomUUID(), product, store, closingDate = closing, timestamp = now, countedUnit = BigDecimal(count), status = status)

    @Test
    fun theTapeCountsPacksInPiecesAndSavesTheEntryStillBeingTyped() {
        // Pack 0 counts one piece per entry and pack 1, the Carton, twelve; selectPack picks which
        // factor the typed digits multiply.
        val packs = listOf(PackOption("9556001000019", BigDecimal.ONE), PackOption("9556001000095", BigDecimal(12), "Carton"))
        // push(1, packs) commits the typed 2 as 2 × 12 = 24 and clears the entry; the 5 typed
        // afterwards is never pushed.
        val tape = CountTape().selectPack(1).digit("2").push(1, packs).selectPack(0).digit("5")
        // Two cartons of 12 and 5 loose, the 5 still on the entry.
        assertEquals(BigDecimal(29), tape.flush(packs))
        // A tape with nothing typed or pushed flushes to null, not zero, so a caller can tell no
        // count from a count of nothing.
        assertNull(CountTape().flush(packs))
        // The first argument to push is a sign: -1 turns the typed 3 at one piece into -3, so a
        // tape can subtract.
        assertEquals(BigDecimal(-3), CountTape().digit("3").push(-1, packs).flush(packs))
    }

    @Test
    fun aCountThatLandsInThePastKeepsWhatWasSeenAndWhenForTheRollBack() {
        // Closing day 16 days before the clock in Late mode: the seen quantity goes to
        // physicalCount, countedAt takes the clock, and countedUnit stays empty.
        val late = StockTakeFactory.create(water, store, BigDecimal(7), session(now.toLocalDate().minusDays(16), CountMode.Late), now)
        assertEquals(BigDecimal(7), late.physicalCount)
        assertEquals(now, late.countedAt)
        assertNull(late.countedUnit)
        // Closing on the clock's own day in Now mode fills countedUnit instead, and the row counts
        // toward stock and waits to be pushed.
        val today = StockTakeFactory.create(water, store, BigDecimal(7), session(now.toLocalDate(), CountMode.Now), now)
        assertEquals(BigDecimal(7), today.countedUnit)
        assertNull(today.physicalCount)
        assertTrue(today.isCountContribution && today.syncStatus == SyncStatus.PendingPush)
    }

    @Test
    fun anEarlyCountIsHeldWithItsOwnRowsAndPostableOnlyOnceItsCloseIsOver() {
        // Closing day 15 days ahead, so at the clock's time the close has not happened yet.
        val closing = now.toLocalDate().plusDays(15)
        val early = session(closing, CountMode.Early)
        val held = HeldCount.from(early, store)
        val mine = StockTakeFactory.create(water, store, BigDecimal(4), early, now)
        // The same row at another location, and the same row already drained; rowsFrom must drop
        // both and keep only the original.
        val otherPlace = mine.copy(stockTakeId = UUID.randomUUID(), location = "Aisle A")
        val drained = mine.copy(stockTakeId = UUID.randomUUID(), drainedTimestamp = now)
        assertEquals(listOf(mine), held.rowsFrom(listOf(mine, otherPlace, drained)))
        // Not ready at the clock's time, but ready from the start of the day after the close in
        // the same +8 offset.
        assertFalse(held.isReadyToPost(now, ZoneOffset.ofHours(8)))
        assertTrue(held.isReadyToPost(closing.plusDays(1).atStartOfDay().atOffset(ZoneOffset.ofHours(8)), ZoneOffset.ofHours(8)))

        val heldStore = HeldCountStore(MemoryStore())
        heldStore.hold(held)
        // Holding a copy that differs only in its note replaces the earlier entry rather than
        // adding a second one.
        heldStore.hold(held.copy(note = "again"))
        assertEquals(1, heldStore.all().size)
    }

    @Test
    fun theServersOtherCountsOfTheSameCloseAreConflictsButNotThisBatchOrOtherDays() {
        val closing = now.toLocalDate()
        val mine = row(water.productId, closing, "4")
        val theirs = row(water.productId, closing, "2", StockTakeStatus.Submitted)
        val yesterday = row(water.productId, closing.minusDays(1), "9")
        // The batch's own row is excluded even though the server list repeats it, and the row from
        // the day before belongs to a different close.
        val conflicts = findConflicts(listOf(mine), listOf(mine, theirs, yesterday))
        assertEquals(1, conflicts.size)
        assertEquals(listOf(theirs), conflicts.single().theirs)
        // The conflict records that the other row was already Submitted, not just drafted.
        assertTrue(conflicts.single().theirsSubmitted)
    }

    @Test
    fun anEarlierCountOfAJoinedDayIsAskedAboutOnceAndSumsItsDrafts() {
        val today = now.toLocalDate()
        // Last day of the previous month, worked out from the clock's day.
        val monthEnd = today.withDayOfMonth(1).minusDays(1)
        val rows = listOf(row(water.productId, monthEnd, "3"), row(water.productId, monthEnd, "2"), row(water.productId, today, "8"))
        // Only monthEnd is passed as an earlier day, so today's 8 is left out and the two drafts
        // sum to 3 + 2 = 5.
        val earlier = earlierCounts(rows, listOf(monthEnd), store)
        assertEquals(BigDecimal(5), earlier.getValue(water.productId).total)
        val joined = session(today, CountMode.Now, CountJoin(monthEnd, listOf(monthEnd)))
        // A session joining monthEnd asks about this product with monthEnd as latestDay. Once
        // alreadyCounted is true, or for a session without a join, there is nothing to decide.
        assertEquals(monthEnd, overlapToDecide(joined, water.productId, earlier, alreadyCounted = false)?.latestDay)
        assertNull(overlapToDecide(joined, water.productId, earlier, alreadyCounted = true))
        assertNull(overlapToDecide(session(today, CountMode.Now), water.productId, earlier, alreadyCounted = false))
    }

    @Test
    fun withoutTheCloudTheRosterDecidesAndAnEmptyRosterNeverReadsAsAWrongPin() = runBlocking {
        val aisyah = Employee(employeeId = UUID.randomUUID(), name = "Aisyah", pin = "111111")
        val gopal = Employee(employeeId = UUID.randomUUID(), name = "Gopal", pin = "444444", isDiscontinued = true)
        // Offline roster: Aisyah is active, Gopal is discontinued.
        val roster = object : EmployeeRoster {
            override val isEmpty = false
            override fun findByPin(pin: String) = listOf(aisyah, gopal).firstOrNull { it.pin == pin }
        }
        // With null as the first argument, the case the test name calls without the cloud, a
        // matching active employee is Proven with their id and name. A discontinued one is Refused
        // even though the PIN matches.
        assertEquals(PinResolution.Proven(aisyah.employeeId, "Aisyah"), resolveEmployeePin(null, roster, "111111"))
        assertEquals(PinResolution.Refused, resolveEmployeePin(null, roster, "444444"))
        val empty = object : EmployeeRoster {
            override val isEmpty = true
            override fun findByPin(pin: String): Employee? = null
        }
        // An empty roster can neither prove nor refuse, so any PIN resolves to Unreachable instead
        // of Refused.
        assertEquals(PinResolution.Unreachable, resolveEmployeePin(null, empty, "123123"))
    }

    @Test
    fun onlyARefusedPinUsesATryAndTheFifthLocksOut() {
        val limiter = PinAttemptLimiter()
        // Unreachable offers to go on unattributed and leaves all five tries.
        val unreachable = resolutionOutcome(PinResolution.Unreachable, limiter)
        assertTrue(unreachable.offerUnattributed)
        assertEquals(5, limiter.triesLeft)
        // Four Refused results use four tries; the fifth reaches the limit, locks out, disables
        // the pad and shows the locked message.
        repeat(4) { resolutionOutcome(PinResolution.Refused, limiter) }
        val fifth = resolutionOutcome(PinResolution.Refused, limiter)
        assertTrue(fifth.lockedOut && !fifth.padEnabled)
        assertEquals(R.string.pin_locked, fifth.chrome)
    }

    @Test
    fun theCloseFollowsTheModeAndACountNowNeedsTheStoreClosed() {
        // Container with in-memory stores, no location client and an Unconfined scope, so work the
        // view model launches starts at once on the test thread.
        val container = object : SessionSetupContainer {
            override val countSessionStore = CountSessionStore(MemoryStore())
            override val heldCountStore = HeldCountStore(MemoryStore())
            override val provisioningStore = ProvisioningStore(MemoryStore())
            override fun locationClient(): LocationClient? = null
            override val scope = CoroutineScope(Dispatchers.Unconfined)
        }
        // The view model reads time through the lambda, so its today is the fixed clock's day.
        val vm = SessionSetupViewModel(container) { now }
        val today = now.toLocalDate()
        vm.chooseMode(CountMode.Early)
        // Early mode refuses a closing day in the past and leaves it on today; Late mode below
        // refuses one in the future the same way.
        vm.onClosingDateChange(today.minusDays(2))
        assertEquals(today, vm.state.value.closingDate)
        vm.chooseMode(CountMode.Late)
        vm.onClosingDateChange(today.plusDays(2))
        assertEquals(today, vm.state.value.closingDate)
        // Now mode cannot start until the store is marked closed.
        vm.chooseMode(CountMode.Now)
        assertFalse(vm.state.value.canStart)
        vm.onStoreClosedChange(true)
        assertTrue(vm.state.value.canStart)
    }

    /** The secure store as plain memory. */
    private class MemoryStore : SecureStore {
        /**
         * Keys map straight to values, with nothing encrypted or persisted.
         */
        private val values = HashMap<String, String>()
        override fun get(key: String): String? = values[key]
        override fun put(key: String, value: String?) {
            // Putting null deletes the key, so get returns null afterwards.
            if (value == null) values.remove(key) else values[key] = value
        }
        override fun clear() = values.clear()
    }
}
