package com.garnevel.qsr.lite.ui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

/** Label of the till closure screen's "blind recount" text button, from the core POS UI strings. */
internal val tillBlindRecountLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.till_blind_recount))
}
