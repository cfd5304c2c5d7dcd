package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.litesignup.R

/**
 * Each content lambda is stored once in this object and created on first access, so every caller
 * passes the same instance rather than a new one.
 */
object `ComposableSingletons$SignUpScreensKt` {
    // Content of the restricted-access SignUpCard: a single row with title and body text.
    @Suppress("ktlint:standard:function-naming", "ktlint:standard:max-line-length")
    internal val restrictedCardRow: @Composable ColumnScope.() -> Unit =
        {
            CardRow(
                stringResource(R.string.lsu_restricted_title),
                stringResource(R.string.lsu_restricted_body),
            )
        }
}
