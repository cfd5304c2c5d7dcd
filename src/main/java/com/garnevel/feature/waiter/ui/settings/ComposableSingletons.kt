/*
 * Provides fixed Compose content for the settings UI: a bold title, a back-arrow icon, button
 * labels and reset-confirmation texts. Each item is a val on a Kotlin object, so it is created
 * once, when the object is first used, and every later use gets that same lambda. The lambdas hold
 * no state. Their text is looked up through stringResource each time they compose, so it follows
 * the current locale.
 */
package com.garnevel.feature.waiter.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.garnevel.core.fnbui.kitchenRoutingLabels
import com.garnevel.feature.waiter.R

object ComposableSingletons {
    // Shared, state-free content slots used by the settings screen.
    object SettingsScreenKt {
        internal val settingsTitle: @Composable () -> Unit =
            {
                Text(stringResource(R.string.setup_settings), fontWeight = FontWeight.Bold)
            }
        /**
         * The content description gives screen readers a label. The AutoMirrored arrow flips
         * direction in right-to-left layouts.
         */
        internal val backIcon: @Composable () -> Unit =
            {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.setup_back),
                )
            }
        /**
         * Lambdas with a RowScope receiver fit slots such as Material 3 button content. Those
         * without one, like the title and icon, fit plain composable slots.
         */
        internal val saveText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.setup_save))
            }
        internal val resetToDefaultUrlText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.setup_reset_to_default_url))
            }
        internal val syncNowText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.settings_sync_now))
            }
        internal val testPrintText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.waiter_test_print))
            }
        /**
         * Unlike the other labels, this text comes from kitchenRoutingLabels() in
         * com.garnevel.core.fnbui rather than from this module's R strings.
         */
        internal val kitchenRoutingTitleText: @Composable RowScope.() -> Unit =
            {
                Text(kitchenRoutingLabels().title)
            }
        /**
         * This label is drawn in the theme's error color, while the other labels keep the default
         * text color.
         */
        internal val resetDeviceText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.setup_reset_device), color = MaterialTheme.colorScheme.error)
            }
        internal val resetDeviceQuestionTitle: @Composable () -> Unit =
            {
                Text(stringResource(R.string.setup_reset_device_q))
            }
        internal val resetDeviceMessageText: @Composable () -> Unit =
            {
                Text(stringResource(R.string.setup_reset_device_message))
            }
        internal val resetText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.setup_reset))
            }
        internal val cancelText: @Composable RowScope.() -> Unit =
            {
                Text(stringResource(R.string.setup_cancel))
            }
    }
}
