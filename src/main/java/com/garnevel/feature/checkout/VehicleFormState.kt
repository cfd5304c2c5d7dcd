package com.garnevel.feature.checkout

import com.garnevel.core.model.Vehicle
import com.garnevel.core.model.VehicleKind

/**
 * The vehicle capture/edit form state. [from] seeds it from an existing vehicle;
 * a fresh capture starts blank.
 */
data class VehicleFormState(
    val plate: String = "",
    val kind: VehicleKind = VehicleKind.Car,
    val make: String = "",
    val model: String = "",
    val tyreSizeFront: String = "",
    val tyreSizeRear: String = "",
    val odometerText: String = "",
) {
    /** Canonical plate as produced by [Vehicle.normalizePlate]. */
    val normalizedPlate: String
        get() = Vehicle.normalizePlate(plate)

    /** Whether a non-empty plate has been entered. */
    val hasPlate: Boolean
        get() = normalizedPlate.isNotEmpty()

    /**
     * Digits-only odometer so "1,450" and "1450 km" both read as `1450`; null when
     * the text holds no digits or the number does not fit an Int.
     */
    val odometer: Int?
        get() = odometerText.filter { it.isDigit() }.takeIf { it.isNotEmpty() }?.toIntOrNull()

    /**
     * Null descriptor fields become empty text, so the form never holds null; VehicleSnapshot
     * turns blank text back into null. The odometer is written as plain digits, so [odometer]
     * reads the same number back, e.g. 1450 -> "1450" -> 1450, and a missing reading gives blank
     * text.
     */
    companion object {
        /** Seeds a form from an existing [vehicle]. */
        fun from(vehicle: Vehicle): VehicleFormState = VehicleFormState(
            plate = vehicle.plateNo,
            kind = vehicle.kind,
            make = vehicle.make.orEmpty(),
            model = vehicle.model.orEmpty(),
            tyreSizeFront = vehicle.tyreSizeFront.orEmpty(),
            tyreSizeRear = vehicle.tyreSizeRear.orEmpty(),
            odometerText = vehicle.currentOdometer?.toString().orEmpty(),
        )
    }
}
