package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.Vehicle
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local cache for customer-owned vehicles, stored as JSON rows keyed by the
 * normalized plate. The `drained` bit marks rows that still have to be flushed
 * (see [pending] and [markDrained]).
 */
class VehicleStore(db: GarneVelDatabase) {

    private val queries: TyreMirrorQueries = db.tyreMirrorQueries

    /**
     * Upsert a vehicle; [drained] is stored as the row's drained flag.
     */
    fun upsert(vehicle: Vehicle, drained: Boolean) {
        // A drained write whose plate already belongs to a different vehicle is
        // skipped while that other vehicle is still waiting in the pending
        // (undrained) queue, so the local row is not overwritten before it is
        // flushed. Lookup failures count as "no existing row" / "nothing pending".
        if (drained) {
            // Normalized the same way as the key upsertVehicle stores, so this lookup finds the
            // row that write would replace.
            val plateNo = Vehicle.normalizePlate(vehicle.plateNo)
            // Only the query is guarded here; a decode failure in the following let still throws
            // to the caller.
            val existing = runCatching {
                queries.selectVehicleByPlate(plateNo).executeAsOneOrNull()
            }.getOrNull()?.let { JsonCodec.decodeVehicle(it) }
            // A row holding the same vehicleId is just this vehicle again and is always
            // overwritten.
            if (existing != null && existing.vehicleId != vehicle.vehicleId) {
                // Long.MAX_VALUE scans the whole pending queue rather than one batch, so no
                // waiting row is missed.
                val existingPending =
                    runCatching { queries.selectPendingVehicles(Long.MAX_VALUE).executeAsList() }
                        .getOrElse { emptyList() }
                        .any { raw -> JsonCodec.decodeVehicle(raw).vehicleId == existing.vehicleId }
                if (existingPending) return // keep the undrained local vehicle
            }
        }
        // Undrained writes always reach here; a drained write reaches here only when no other
        // pending vehicle owns the plate.
        queries.upsertVehicle(
            id = vehicle.vehicleId.toString(),
            customerId = vehicle.customerId.toString(),
            plateNo = Vehicle.normalizePlate(vehicle.plateNo),
            json = JsonCodec.encodeVehicle(vehicle),
            isDiscontinued = if (vehicle.isDiscontinued) 1L else 0L,
            drained = if (drained) 1L else 0L,
        )
    }

    /** The vehicle with this plate (normalized before the lookup), or null. */
    fun byPlate(plate: String): Vehicle? =
        runCatching {
            queries.selectVehicleByPlate(Vehicle.normalizePlate(plate)).executeAsOneOrNull()
                ?.let { JsonCodec.decodeVehicle(it) }
        }.getOrNull()

    /** A vehicle by its UUID. */
    fun byId(id: UUID): Vehicle? =
        runCatching {
            queries.selectVehicleById(id.toString()).executeAsOneOrNull()
                ?.let { JsonCodec.decodeVehicle(it) }
        }.getOrNull()

    /** Every vehicle belonging to [customerId]; empty on failure. */
    fun forCustomer(customerId: UUID): List<Vehicle> =
        runCatching {
            queries.selectVehiclesForCustomer(customerId.toString()).executeAsList()
                .map { JsonCodec.decodeVehicle(it) }
        }.getOrDefault(emptyList())

    /** Undrained vehicles, up to [limit]. */
    fun pending(limit: Long): List<Vehicle> =
        queries.selectPendingVehicles(limit).executeAsList()
            .map { JsonCodec.decodeVehicle(it) }

    /** Marks these vehicles as drained. */
    fun markDrained(ids: List<UUID>) {
        // An empty list returns early, so no statement is issued.
        if (ids.isEmpty()) return
        queries.markVehiclesDrained(ids.map { it.toString() })
    }

    /** Cached vehicle count, or 0 on failure. */
    fun count(): Long = runCatching { queries.countVehicles().executeAsOne() }.getOrDefault(0L)
}
