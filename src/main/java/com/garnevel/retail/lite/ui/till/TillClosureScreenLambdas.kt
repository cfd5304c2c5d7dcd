/*
 * Supplies a row-scoped composable that shows the blind-recount label from the core UI's string
 * resources, for use as slot content.
 */
package com.garnevel.retail.lite.ui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

internal val blindRecountText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.till_blind_recount))
}
