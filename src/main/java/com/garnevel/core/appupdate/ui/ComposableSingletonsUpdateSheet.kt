package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.UpdateSheet].
 *
 * Holds the cached content lambdas (button content + the confirm dialog's title/body text
 * lambdas) for the update sheet.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsUpdateSheet {
    internal val confirmBodyText: @Composable () -> Unit =
        @Composable {
            // It has no RowScope receiver, matching a dialog's body slot rather than button
            // content. It pairs with confirmTitleText as the same dialog's title.
            Text(text = stringResource(R.string.appupdate_confirm_body))
        }

    internal val cancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_cancel))
        }

    internal val laterText: @Composable RowScope.() -> Unit =
        @Composable {
            // Both this and secondLaterText show appupdate_later. They are distinct instances,
            // so either button's label can change without touching the other.
            Text(text = stringResource(R.string.appupdate_later))
        }

    internal val confirmTitleText: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_confirm_title))
        }

    internal val updateText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_update))
        }

    internal val secondLaterText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_later))
        }
}
