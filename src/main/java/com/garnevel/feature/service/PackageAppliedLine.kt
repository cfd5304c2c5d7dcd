package com.garnevel.feature.service

import com.garnevel.core.model.LineItem

/** Service line plus the provenance of the package applied to it. */
data class PackageAppliedLine(
    val line: LineItem,
    val provenance: PackageProvenance,
)
