/*
 * Defines a RowScope label lambda for button content that shows the till-closed-ok string in the
 * theme's titleMedium style.
 */
package com.garnevel.core.posui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

internal val closedOkLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.till_closed_ok),
        style = MaterialTheme.typography.titleMedium,
    )
}
