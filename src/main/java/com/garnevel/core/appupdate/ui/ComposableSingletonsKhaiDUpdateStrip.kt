/*
 * Holds the strip's Update button label as a Compose lambda. As a val on a Kotlin object it is
 * built once, and every caller shares that one instance.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.KhaiDUpdateStrip].
 *
 * Holds the cached button-content lambda ([RowScope]`.() -> Unit`) for the strip's
 * Update button.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsKhaiDUpdateStrip {
    internal val updateText: @Composable RowScope.() -> Unit =
        @Composable {
            // Sets its own 14 sp semibold style. No color is given, so the text takes the
            // surrounding content color.
            Text(text = stringResource(R.string.appupdate_update), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
}
