package com.garnevel.feature.checkout

import com.garnevel.core.model.Vehicle
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Builds a [Vehicle] from a [VehicleFormState] and applies a form onto an existing
 * [Vehicle].
 */
object VehicleSnapshot {

    /**
     * Folds the form onto [vehicle]: kind, descriptor fields, and the odometer,
     * stamped with [now] when one was entered; otherwise the vehicle's odometer is kept.
     */
    fun apply(
        vehicle: Vehicle,
        form: VehicleFormState,
        now: OffsetDateTime,
    ): Vehicle = vehicle.copy(
        kind = form.kind,
        make = form.make.nullIfBlank(),
        model = form.model.nullIfBlank(),
        tyreSizeFront = form.tyreSizeFront.nullIfBlank(),
        tyreSizeRear = form.tyreSizeRear.nullIfBlank(),
        currentOdometer = form.odometer ?: vehicle.currentOdometer,
        odometerAsOf = if (form.odometer != null) now else vehicle.odometerAsOf,
    )

    /**
     * A new [Vehicle] for [form], identified by the canonical plate, with the odometer
     * stamped [now] when one was entered.
     */
    fun create(
        form: VehicleFormState,
        vehicleId: UUID,
        customerId: UUID,
        now: OffsetDateTime,
    ): Vehicle = Vehicle(
        vehicleId = vehicleId,
        customerId = customerId,
        plateNo = form.normalizedPlate,
        kind = form.kind,
        make = form.make.nullIfBlank(),
        model = form.model.nullIfBlank(),
        tyreSizeFront = form.tyreSizeFront.nullIfBlank(),
        tyreSizeRear = form.tyreSizeRear.nullIfBlank(),
        currentOdometer = form.odometer,
        odometerAsOf = if (form.odometer != null) now else null,
    )

    /**
     * Trims, then maps empty to null, so "  " stores null and " 205/55R16 " stores "205/55R16"; a
     * stored descriptor is never blank. In [apply], clearing a field in the form therefore clears
     * it on the vehicle, whereas an empty odometer keeps the old reading.
     */
    private fun String?.nullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
