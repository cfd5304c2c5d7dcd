package com.garnevel.core.model

import java.util.UUID

/** Stammdaten — Gast-Kategorien fürs Buffet. */
data class BuffetGuestCategory(
    val buffetGuestCategoryId: UUID,
    val name: String = "",
    val code: String = "",
    /** Alters-/Groessen-Regel als Freitext, z. B. "bis 1,20 m". */
    val ruleDescription: String = "",
    val isChargeable: Boolean = true,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
)
