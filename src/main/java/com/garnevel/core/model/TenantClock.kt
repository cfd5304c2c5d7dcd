package com.garnevel.core.model

import java.time.Clock
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Source of the current date and time in the tenant's [zone] rather than the device default.
 * When the tenant zone is not known, [ZoneId.systemDefault] is used. The [clock] can be replaced,
 * e.g. with a fixed clock.
 */
class TenantClock(
    private val zone: () -> ZoneId?,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * The zone provider is read on every call, so a changed tenant zone takes effect at once; null
     * falls back to the device default.
     */
    fun zone(): ZoneId = zone.invoke() ?: ZoneId.systemDefault()

    /** Today's business-calendar date in the tenant [zone]. */
    fun today(): LocalDate = LocalDate.now(clock.withZone(zone()))

    /** Current moment in the tenant [zone]. */
    fun now(): OffsetDateTime = OffsetDateTime.now(clock.withZone(zone()))
}
