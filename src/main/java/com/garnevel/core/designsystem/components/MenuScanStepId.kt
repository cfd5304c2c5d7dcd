package com.garnevel.core.designsystem.components

/** Identifies one row in the scan checklist. */
enum class MenuScanStepId { PhotoSent, ReadingDishes, BuildingMenu }
