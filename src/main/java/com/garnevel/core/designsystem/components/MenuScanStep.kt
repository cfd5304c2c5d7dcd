package com.garnevel.core.designsystem.components

/** One row of the menu scan checklist. */
data class MenuScanStep(
    val id: MenuScanStepId,
    val status: MenuScanStepStatus,
)
