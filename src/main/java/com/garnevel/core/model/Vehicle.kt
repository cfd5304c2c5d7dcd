/*
 * Models a customer's vehicle as an immutable data class that also carries the sync-state fields
 * SyncEntity requires. Every property has a default, so a Vehicle can be built with no arguments
 * and changed through copy, and a companion helper normalizes plate strings.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

data class Vehicle(
    val vehicleId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val plateNo: String = "",
    val province: String? = null,
    val kind: VehicleKind = VehicleKind.Car,
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val colour: String? = null,
    val tyreSizeFront: String? = null,
    val tyreSizeRear: String? = null,
    val currentOdometer: Int? = null,
    val odometerAsOf: OffsetDateTime? = null,
    val notes: String? = null,
    val isDiscontinued: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {
    /**
     * Example: normalizePlate(" ab 12 3 ") returns "AB123"; a tab inside the plate is kept,
     * because only space characters are replaced.
     */
    companion object {
        /** Trims the plate, removes spaces and upper-cases it; null becomes an empty string. */
        fun normalizePlate(plate: String?): String =
            (plate ?: "").trim().replace(" ", "").uppercase()
    }
}
