package com.garnevel.core.refundapproval

/**
 * The result of checking a refund against its approval's lines.
 */
enum class RefundApprovalCheck { OK, EXCEEDS_AMOUNT, LINES_NOT_APPROVED }
