package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.KhaiDUpdateRequiredScreen].
 *
 * Holds the cached button-content `RowScope.() -> Unit` lambda for the screen's
 * "Continue for now" text button.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsKhaiDUpdateRequiredScreen {
    /**
     * This lambda captures nothing, so one instance serves every composition of the screen. The
     * label is read from resources each time it composes.
     */
    internal val continueForNowText: @Composable RowScope.() -> Unit =
        @Composable {
            // The explicit primary color overrides the content color the enclosing button would
            // otherwise supply, so the label keeps the screen's accent color.
            Text(text = stringResource(R.string.appupdate_continue_for_now), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = KhaiDUpdateColors.primary)
        }
}
