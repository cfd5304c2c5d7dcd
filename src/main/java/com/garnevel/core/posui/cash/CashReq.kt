/*
 * Pairs a cash movement type with a title and a flag for whether a reason is required.
 */
package com.garnevel.core.posui.cash

import com.garnevel.core.model.CashMovementType

data class CashReq(val type: CashMovementType, val title: String, val requireReason: Boolean)
