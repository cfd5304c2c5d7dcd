package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.Basket
import com.garnevel.shelf.domain.FixtureGroup
import com.garnevel.shelf.domain.InspectEntry
import com.garnevel.shelf.domain.ShelfRow
import com.garnevel.shelf.domain.StaffMessage
import com.garnevel.shelf.domain.allOkMayConfirm
import com.garnevel.shelf.domain.buildBasket
import com.garnevel.shelf.domain.fixturesOf
import com.garnevel.shelf.net.ShelfBalance

/**
 * All inspect-flow state in one object.
 */
data class InspectState(
    val step: InspectStep = InspectStep.Fixtures,
    val balances: List<ShelfBalance> = emptyList(),
    val loading: Boolean = false,
    val fromCache: Boolean = false,

    /** Code of the open shelf; null when none is open. */
    val shelfCode: String? = null,

    /** Location code of the selected compartment, or null. */
    val selected: String? = null,
    val entryText: String = "",
    val reason: String? = null,
    val confirmedSame: Boolean = false,

    /** Per-compartment entries, keyed by location code. */
    val entries: Map<String, InspectEntry> = emptyMap(),

    val overrides: Map<String, Int> = emptyMap(),

    val scanFeedback: ScanFeedback? = null,
    val notice: InspectNotice? = null,

    val countsSaved: Int = 0,
    val handRestocks: Int = 0,

    val claiming: Boolean = false,
    val claimError: com.garnevel.shelf.domain.StaffMessage? = null,
    val done: DoneSummary? = null,
) {
    // ----- derived ---------------------------------------------------------

    /** Fixtures grouped from the balances. */
    val fixtures: List<FixtureGroup> get() = fixturesOf(balances)

    /**
     * Null when no shelf is open or when no fixture in the current balances holds this code.
     * Fixtures are regrouped from balances on every read.
     */
    val shelf: ShelfRow?
        get() = shelfCode?.let { code -> fixtures.flatMap { it.shelves }.firstOrNull { it.code == code } }

    /**
     * Null when nothing is selected or no balance has that location code. If several balances
     * share the code, the first one wins.
     */
    val selectedBalance: ShelfBalance?
        get() = selected?.let { code -> balances.firstOrNull { it.locationCode == code } }

    /** Built on each read, never stored. */
    val basket: Basket get() = buildBasket(balances, entries, overrides)

    /** Null when the entry text isn't a valid integer. */
    val entryValue: Int? get() = entryText.toIntOrNull()

    /** Compartments on the open shelf that have no entry yet and can't be confirmed as they are. */
    val estimatesLeft: Int
        get() {
            // 0 when no shelf is open or the code no longer matches a shelf.
            val rows = shelf?.compartments ?: return 0
            // A compartment that has an entry, or that allOkMayConfirm accepts as it stands, is
            // not counted.
            return rows.count { it.locationCode !in entries && !allOkMayConfirm(it) }
        }
}
