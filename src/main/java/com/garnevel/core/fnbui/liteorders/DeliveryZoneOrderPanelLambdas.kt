/*
 * Each value renders one string resource as Text and is created once at top level. The RowScope
 * ones fit row-laid slots such as button bodies, while feeText and reasonText take no receiver, so
 * they fit plain composable slots.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.fnbui.R

// Composable lambdas used by DeliveryZoneOrderPanel.

internal val closeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_close))
}

internal val changeFeeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lz_change_fee))
}

internal val feeText: @Composable () -> Unit = {
    Text(stringResource(R.string.lz_fee))
}

internal val reasonText: @Composable () -> Unit = {
    Text(stringResource(R.string.lz_reason))
}
