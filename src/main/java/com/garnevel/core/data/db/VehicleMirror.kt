/*
 * One VehicleMirror row as read back; its INTEGER flag columns arrive as Long, not Boolean.
 */
package com.garnevel.core.data.db

public data class VehicleMirror(
    public val vehicleId: String,
    public val customerId: String,
    public val plateNo: String,
    public val json: String,
    public val isDiscontinued: Long,
    public val drained: Long,
)
