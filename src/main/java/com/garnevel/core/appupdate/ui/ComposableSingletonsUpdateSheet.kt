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
    internal val lambda_683911410: @Composable () -> Unit =
        @Composable {
            // It has no RowScope receiver, matching a dialog's body slot rather than button
            // content. It pairs with lambdaNeg395630637 as the same dialog's title.
            Text(text = stringResource(R.string.appupdate_confirm_body))
        }

    internal val lambda_1332608696: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_cancel))
        }

    internal val lambdaNeg285079209: @Composable RowScope.() -> Unit =
        @Composable {
            // Both this and lambdaNeg1932271213 show appupdate_later. They are distinct instances,
            // so either button's label can change without touching the other.
            Text(text = stringResource(R.string.appupdate_later))
        }

    internal val lambdaNeg395630637: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_confirm_title))
        }

    internal val lambdaNeg826475398: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_update))
        }

    internal val lambdaNeg1932271213: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_later))
        }
}
