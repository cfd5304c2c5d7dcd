/*
 * Two empty ColumnScope lambdas, each stored once so slots needing column content can take a
 * no-op.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val firstEmptyColumnContentLambda: @Composable ColumnScope.() -> Unit = {}

internal val secondEmptyColumnContentLambda: @Composable ColumnScope.() -> Unit = {}
