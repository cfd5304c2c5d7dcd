package com.garnevel.count.domain

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Session context of a count. */
data class CountSession(
    /** the date this count closes as of */
    val closingDate: LocalDate,
    /** when the count was taken */
    val countedAt: OffsetDateTime,
    val location: String?,
    val employeeName: String,
    val employeeId: UUID?,
    val note: String?,
    val mode: CountMode = if (closingDate < countedAt.toLocalDate()) CountMode.Late else CountMode.Now,
    /** The stock-take in progress this session joins, if any. */
    val join: CountJoin? = null,
) {
    /** True for any count that lands in the past. */
    val isBackDated: Boolean get() = closingDate < countedAt.toLocalDate()

    /** An early count that is not back-dated. */
    val isRolledForward: Boolean get() = mode == CountMode.Early && !isBackDated

    /**
     * Only Early changes this. A back-dated session is adjusted in any mode, while Late with a
     * current closing date is not.
     */
    val isAdjusted: Boolean get() = isBackDated || isRolledForward
}
