package com.garnevel.feature.checkout

import com.garnevel.core.model.InventoryLot
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object TyreLotAge {
    /**
     * Classifies a tyre lot by age using whole months between the
     * [InventoryLot.producedOn] date and [today]. At exactly [thresholdMonths]
     * the tyre is considered [TyreStockAge.Aged]. A null or future
     * [InventoryLot.producedOn] cannot be aged and resolves to
     * [TyreStockAge.Unknown].
     */
    fun evaluate(lot: InventoryLot, today: LocalDate, thresholdMonths: Int): TyreStockAge {
        val produced = lot.producedOn ?: return TyreStockAge.Unknown
        if (produced.isAfter(today)) return TyreStockAge.Unknown
        // Only complete months count. Produced on the 15th and checked on the 14th six months
        // later gives 5.
        val months = ChronoUnit.MONTHS.between(produced, today)
        // A threshold of 0 or less makes every dated, non-future lot Aged.
        return if (months >= thresholdMonths) TyreStockAge.Aged else TyreStockAge.Fresh
    }

    /** Whole months from the [InventoryLot.producedOn] date to [today]. Null when missing or in the future. */
    fun ageInMonths(lot: InventoryLot, today: LocalDate): Long? {
        val produced = lot.producedOn ?: return null
        if (produced.isAfter(today)) return null
        return ChronoUnit.MONTHS.between(produced, today)
    }
}
