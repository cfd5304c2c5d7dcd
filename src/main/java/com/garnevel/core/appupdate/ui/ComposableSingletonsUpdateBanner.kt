package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.UpdateBanner].
 *
 * Holds the cached button-content lambdas ([RowScope]`.() -> Unit`) for the banner's
 * Later / Update / Retry buttons.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsUpdateBanner {
    internal val laterText: @Composable RowScope.() -> Unit =
        @Composable {
            // This and secondLaterText show the same appupdate_later label. They are separate
            // instances, so editing one leaves the other button's text unchanged.
            Text(text = stringResource(R.string.appupdate_later))
        }

    internal val retryText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_retry))
        }

    internal val secondLaterText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_later))
        }

    internal val updateText: @Composable RowScope.() -> Unit =
        @Composable {
            // It holds no state, so every banner instance can share it.
            Text(text = stringResource(R.string.appupdate_update))
        }
}
