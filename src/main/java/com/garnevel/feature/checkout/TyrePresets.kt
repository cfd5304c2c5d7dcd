package com.garnevel.feature.checkout

import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.model.VehicleKind
import java.math.BigDecimal
import java.util.UUID

/**
 * Pure tyre-fitment presets, including the motorcycle fast path.
 */
object TyrePresets {
    const val MOTORCYCLE_PRESET_CODE = "TYRE-MOTO-TUBE"
    const val MOTORCYCLE_DEFAULT_FRONT = "80/90-14"
    const val MOTORCYCLE_DEFAULT_REAR = "90/90-14"
    val CODES = listOf(
        "TYRE-FITMENT",
        "TYRE-BALANCE",
        "TYRE-ALIGN",
        "TYRE-ROTATE",
        "TYRE-PATCH",
        "TYRE-VALVE",
        MOTORCYCLE_PRESET_CODE,
    )
    /**
     * Each line uses quantity 4.
     */
    val FIT_AND_BALANCE_SET = listOf(
        PresetLine("TYRE-FITMENT", BigDecimal("4")),
        PresetLine("TYRE-BALANCE", BigDecimal("4")),
    )

    /**
     * Pre-fills a motorcycle VehicleFormState with front and rear tyre sizes,
     * falling back to the default sizes when blank.
     */
    fun motorcycleFastPath(front: String, rear: String): VehicleFormState =
        VehicleFormState(
            kind = VehicleKind.Motorcycle,
            tyreSizeFront = front.ifBlank { MOTORCYCLE_DEFAULT_FRONT },
            tyreSizeRear = rear.ifBlank { MOTORCYCLE_DEFAULT_REAR },
        )

    /** Resolve the assigned service duration from the service definitions. */
    fun durationFor(productId: UUID, definitions: List<ServiceDefinition>): Int? =
        definitions.firstOrNull { it.productId == productId }?.duration
}
