/*
 * Holds two button-content lambdas that show the localized close-anyway and recount choices for
 * the cash-variance confirmation.
 */
package com.garnevel.core.posui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

internal val closeAnywayLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.till_variance_confirm_close_anyway))
}

/**
 * Shares the same RowScope shape, so either label fits any button's content slot.
 */
internal val recountLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.till_variance_confirm_recount))
}
