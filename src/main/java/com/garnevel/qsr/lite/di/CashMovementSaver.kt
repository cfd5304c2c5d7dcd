package com.garnevel.qsr.lite.di

import com.garnevel.core.model.CashMovement

/** Inserts [movement] unless a cash movement with the same id is already stored. */
internal class CashMovementSaver(
    private val container: AppContainer,
    private val movement: CashMovement,
) {
    suspend fun save() {
        // Keyed only on cashMovementId: saving again is a no-op, and a stored movement is never
        // overwritten.
        if (container.cashMovementStore.getById(movement.cashMovementId) == null) container.cashMovementStore.insert(movement)
    }
}
