/*
 * Holds one reusable Row-scoped composable lambda that shows the litehost_turn_ringing_on string
 * in bold, so callers share one instance instead of rebuilding it.
 */
package com.garnevel.core.litehost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource

object `ComposableSingletons$LiteRingingKt` {
    internal val turnRingingOnText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.litehost_turn_ringing_on), fontWeight = FontWeight.Bold)
    }
}
