package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Kept in an object so each empty slot is created once and shared by every caller.
 */
internal object `ComposableSingletons$ComponentsKt`
{
    /** Empty composable content slots shared by the composables in Components.kt. */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = { }
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = { }
    internal val emptyContent: @Composable () -> Unit = { }
}
