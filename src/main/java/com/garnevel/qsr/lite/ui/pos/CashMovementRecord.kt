/*
 * Persists a cash movement by inserting it into the cash movement store.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.CashMovement

internal suspend fun PosViewModel.recordCashMovement(movement: CashMovement) {
    container.cashMovementStore.insert(movement)
}
