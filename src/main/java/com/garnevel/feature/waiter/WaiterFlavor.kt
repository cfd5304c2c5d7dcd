package com.garnevel.feature.waiter

import com.garnevel.core.model.FnbServiceMode

/**
 * The service flavor the shared Waiter feature branches on:
 *  - **FullService** → no per-plate grid, primary action sends to the kitchen.
 *  - **MixedRice** → plate grid, tables close a bill slip, primary action prints the bill.
 */
enum class WaiterFlavor(
    /** Shows the per-plate grid and lets you add plates. */
    val usesPlates: Boolean,
    /** The primary action sends to the kitchen. */
    val kitchenDispatch: Boolean,
    /** A served table closes its bill slip. */
    val tableBillSlip: Boolean,
    val primaryAction: OrderPrimaryAction,
) {
    /**
     * FullService keeps plates off: initialPlate is always 0 and guestNoFor always returns null.
     */
    FullService(
        usesPlates = false, kitchenDispatch = true, tableBillSlip = false,
        primaryAction = OrderPrimaryAction.SendToKitchen,
    ),
    /**
     * initialPlate(0) gives 1 here, so a MixedRice screen always starts on plate 1 or higher.
     */
    MixedRice(
        usesPlates = true, kitchenDispatch = false, tableBillSlip = true,
        primaryAction = OrderPrimaryAction.PrintBill,
    );

    /** Plate number for a new line on [activePlate]: the active plate when plates are
     *  used and it is positive, null otherwise. */
    fun guestNoFor(activePlate: Int): Int? = if (usesPlates && activePlate > 0) activePlate else null

    /** Initial active plate for a screen: the resumed bill's max plate (≥ 1) when
     *  plates are used, 0 otherwise. */
    fun initialPlate(resumedMaxPlate: Int): Int = if (usesPlates) resumedMaxPlate.coerceAtLeast(1) else 0

    /** Whether a bill slip is offered for this order: always for flavors with table
     *  bill slips, otherwise only for walk-ins. */
    fun offersBill(isWalkIn: Boolean): Boolean = tableBillSlip || isWalkIn

    /** True when this app's service model cannot run the store's service mode. */
    fun conflictsWith(storeMode: FnbServiceMode?): Boolean = when (this) {
        // Only a store explicitly in MixedRice mode conflicts; an unknown (null) store mode is
        // accepted.
        FullService -> storeMode == FnbServiceMode.MixedRice
        // Any known mode other than MixedRice conflicts; null still passes, as for FullService.
        MixedRice -> storeMode != null && storeMode != FnbServiceMode.MixedRice
    }
}
