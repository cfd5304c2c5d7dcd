/*
 * Identifies a commission row by ticket, line item (null for tips), role and kind; defaults to
 * provider earning.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRole
import java.util.UUID

data class CommissionKey(
    val ticketId: UUID,
    val lineItemId: UUID?,
    val role: CommissionRole = CommissionRole.Provider,
    val kind: CommissionKind = CommissionKind.Earning,
)
