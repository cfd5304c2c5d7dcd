/*
 * Shows the localized blind recount string as a Text inside the button's row.
 */
package com.garnevel.coffee.lite.ui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

/** Text content of the blind recount button. */
@Composable
fun RowScope.BlindRecountLabel() {
    Text(stringResource(R.string.till_blind_recount))
}
