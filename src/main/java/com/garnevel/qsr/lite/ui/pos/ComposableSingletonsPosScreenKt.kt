/*
 * Holds fixed pieces of point-of-sale screen content as composable lambdas in one object. Each
 * piece is a text label or an icon read from string resources. Each lambda is stored once in a
 * val, so callers pass the same instance on every recomposition instead of building a new lambda
 * each time. Lambdas with a RowScope receiver fit slots whose content runs inside a row, such as
 * Material 3 button content. The rest fit plain slots such as a title or an icon.
 */
@file:Suppress("ktlint:standard:property-naming")

package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.qsr.lite.R

object ComposableSingletonsPosScreenKt {
    // Empty content slot; renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The string resource becomes the icon's content description, so accessibility services
     * announce it.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Settings,
            stringResource(R.string.pos_settings),
        )
    }

    /**
     * maxLines = 1 keeps the placeholder on one line and cuts off any text that does not fit.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            stringResource(R.string.pos_search_placeholder),
            maxLines = 1,
        )
    }

    /**
     * This title comes from the shared com.garnevel.core.posui resources, not from this module's
     * R.
     */
    internal val cashListText: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.core.posui.R.string.cash_list_title,
            ),
        )
    }

    internal val closeTillText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.pos_close_till),
        )
    }

    internal val closeTillConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.pos_close_till_confirm,
            ),
        )
    }

    internal val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * The RowScope receiver only lets the label be placed where content is laid out in a row; the
     * Text itself does not use the scope.
     */
    internal val createText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_create),
        )
    }

    internal val closeTillYes: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_yes),
        )
    }

    internal val noText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_no),
        )
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_delete),
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(
                R.string.pos_close,
            ),
        )
    }

    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            PosPauseIcon,
            stringResource(
                R.string.queue_save,
            ),
        )
    }

    internal val savePrintIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Print,
            stringResource(R.string.queue_save_print),
        )
    }
}
