package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Cached slot lambdas — hoisted out of the function body so they aren't
// re-allocated on every recomposition of CartTotalsBlock.
internal object CartTotalsBlockSingletons {

    // Empty column slot content.
    val totalsBlockEmpty: @Composable ColumnScope.() -> Unit = {}
}
