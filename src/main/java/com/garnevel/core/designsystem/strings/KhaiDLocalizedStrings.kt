package com.garnevel.core.designsystem.strings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Short labels the shared Khai-D components draw. A host that shows another language provides its
 * own set through [KhaiDLocalizedStrings]; the defaults are English.
 */
data class KhaiDStrings(
    /** Badge on a count line whose item is discontinued. */
    val countDiscontinuedBadge: String = "Discontinued",
    /** Badge on a count line that was left out of the count. */
    val countLeftOutBadge: String = "Left out",
)

/** The labels in force for the current subtree. */
val KhaiDLocalizedStrings: ProvidableCompositionLocal<KhaiDStrings> =
    staticCompositionLocalOf { KhaiDStrings() }
