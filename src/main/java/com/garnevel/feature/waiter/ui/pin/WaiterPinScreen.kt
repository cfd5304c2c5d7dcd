package com.garnevel.feature.waiter.ui.pin

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.R
import com.garnevel.core.designsystem.icons.KhaiDIcons

/** Settings icon for the waiter PIN screen: Khai'd sliders glyph. */
val waiterSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = KhaiDIcons.sliders,
        contentDescription = stringResource(R.string.khaid_settings),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
