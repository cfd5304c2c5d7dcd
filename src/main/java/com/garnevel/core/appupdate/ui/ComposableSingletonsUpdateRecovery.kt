/*
 * Provides the recovery panel's fixed labels as Compose lambdas. Each one looks up its string
 * resource only when composed, so the text follows the current configuration's locale. All but one
 * take a RowScope receiver for button or row content. recoveryTitleText has no receiver, so it
 * fits slots that expect a plain composable.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.UpdateRecovery].
 *
 * Holds the cached text-content lambdas (`() -> Unit` / [RowScope]`.() -> Unit`) for the
 * recovery panel.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsUpdateRecovery {
    internal val recoveryTitleRowText: @Composable RowScope.() -> Unit =
        @Composable {
            // This shows the same title string as recoveryTitleText, but with a RowScope
            // receiver for row or button content.
            Text(text = stringResource(R.string.appupdate_recovery_title))
        }

    internal val closeHelpText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_close_help))
        }

    internal val downloadFreshApkText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_download_fresh_apk))
        }

    internal val checkGooglePlayText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_check_google_play))
        }

    /**
     * This lambda only draws the label. Opening settings is left to whatever click handler wraps
     * it.
     */
    internal val openPermissionSettingsText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_open_permission_settings))
        }

    internal val openAppInfoText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_open_app_info))
        }

    /**
     * This uses the same resource as recoveryTitleRowText. Editing the string changes both
     * lambdas, but changing the resource id here changes only this one.
     */
    internal val recoveryTitleText: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_recovery_title))
        }
}
