package com.garnevel.core.designsystem.components

/** Where a scan step is in the pipeline. */
enum class MenuScanStepStatus { Pending, Active, Done }
