/*
 * Holds two composable lambdas as fields of one object, each created once: a row label and a
 * settings icon.
 */
package com.garnevel.core.stockops.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.stockops.R

internal object ComposableSingletonsStockOpsPinEntryScreenKt {
    /**
     * The RowScope receiver means this lambda can only be used as row content; it shows the
     * localized unattributed-entry text.
     */
    val unattributedEntryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.entry_pin_unattributed))
    }

    /**
     * Draws the sliders icon at 22dp in the muted onSurfaceVariant tint, using the settings title
     * string as its content description.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = KhaiDIcons.sliders,
            contentDescription = stringResource(R.string.stockops_settings_title),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
