package com.garnevel.core.posui.receipts

import java.util.UUID

/**
 * The approver attached to a printed adjustment note — not the operator, the person who
 * authorised the change.
 */
data class CorrectionApprover(
    val employeeId: UUID?,
    val name: String,
)
