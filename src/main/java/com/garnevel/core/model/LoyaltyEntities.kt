package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Start of the Unix epoch, as a date and as a UTC time. */
internal val LOYALTY_EPOCH_DATE: LocalDate = LocalDate.of(1970, 1, 1)

/**
 * Fixed at UTC, so this instant doesn't depend on the system zone.
 */
internal val LOYALTY_EPOCH_TIME: OffsetDateTime =
    OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)

internal val LOYALTY_MAX_REBUILD_POINTS: BigDecimal = BigDecimal(100)
