package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.PlayUpdateBanner].
 *
 * Holds the cached "Later" dismiss-button content lambda for the Play-update banner.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsPlayUpdateBanner {
    internal val laterText: @Composable RowScope.() -> Unit =
        @Composable {
            // The label comes from stringResource on every composition, so a locale or
            // configuration change shows the translated Later text.
            Text(text = stringResource(R.string.appupdate_later))
        }
}
