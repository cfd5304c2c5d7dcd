/*
 * Holds one shared composable lambda that emits nothing into a column, for callers that need
 * column content but have none to show.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Kept as a single object property, so every reference gets the same lambda instance.
 */
object `ComposableSingletons$SuKitKt` {
    // Empty column content.
    @Suppress("ktlint:standard:function-naming", "ktlint:standard:max-line-length")
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit =
        {
        }
}
