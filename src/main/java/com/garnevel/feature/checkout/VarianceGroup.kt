package com.garnevel.feature.checkout

import java.util.UUID

/** One variance group and its selectable options. */
data class VarianceGroup(
    val groupId: UUID,
    val label: String,
    val sortOrder: Int,
    val options: List<VarianceOptionView>,
)
