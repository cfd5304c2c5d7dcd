package com.garnevel.core.posui.receipts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon, label, and tints a payment-method row badge renders.
 */
data class PaymentBadgeStyle(
    val icon: ImageVector,
    val label: Int,
    val tint: Color,
    val darkTint: Color,
)
