package com.garnevel.core.data.db

/**
 * Both flags are Long rather than Boolean, so callers compare numeric values.
 */
public data class VehicleMirror(
    public val VehicleId: String,
    public val CustomerId: String,
    public val PlateNo: String,
    public val Json: String,
    public val IsDiscontinued: Long,
    public val Drained: Long,
)
