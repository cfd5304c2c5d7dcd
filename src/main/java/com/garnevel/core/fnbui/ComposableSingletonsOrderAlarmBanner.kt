/*
 * Holds one shared row-scoped composable that draws the localized view label for the order alarm
 * banner in 16 sp extra-bold text.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$OrderAlarmBannerKt` {

    /**
     * maxLines = 1 keeps the label on one line, so longer translations are clipped.
     */
    internal val viewText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.alarm_view),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}
