/*
 * Supplies the settings section's two check-button labels as reusable Compose lambdas with a
 * RowScope receiver. Each resolves its string resource when composed.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.UpdateSettingsSection].
 *
 * Holds the cached content lambdas ([RowScope]`.() -> Unit`) for the section's
 * check buttons.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsUpdateSettingsSection {
    internal val checkShortText: @Composable RowScope.() -> Unit =
        @Composable {
            // maxLines = 1 keeps this shorter label on one line and cuts off any overflow, while
            // checkNowText may wrap.
            Text(text = stringResource(R.string.appupdate_check_short), maxLines = 1)
        }

    internal val checkNowText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_check_now))
        }
}
