package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.retail.lite.R

/** Shared composable lambdas used by the POS screen. */
object `ComposableSingletons$PosScreenKt` {

    /** Empty slot content. */
    internal val `lambda$-1564742501`: @Composable () -> Unit = { }

    /** Empty slot content. */
    internal val `lambda$-753046830`: @Composable () -> Unit = { }

    /** Empty slot content inside a Box. */
    internal val `lambda$200826045`: @Composable BoxScope.() -> Unit = { }

    internal val `lambda$1639538815`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.pos_settings),
        )
    }

    internal val `lambda$1860388503`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCodeScanner,
            contentDescription = stringResource(R.string.pos_scan),
        )
    }

    /**
     * Limited to one line so that a long translated placeholder cannot grow the search field's
     * height.
     */
    internal val `lambda$301286266`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }

    /**
     * This label comes from the shared core UI module's resources rather than this module's R, so
     * rewording common_cancel changes every screen that uses it.
     */
    internal val `lambda$-19679618`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(com.garnevel.core.posui.R.string.common_cancel))
    }

    internal val `lambda$-1419878410`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_cancel_ticket))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, where a plain () ->
     * Unit lambda would not fit.
     */
    internal val `lambda$-836495953`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val `lambda$-735125967`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val `lambda$1128641363`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_saved_tickets))
    }

    internal val `lambda$10460850`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_replace_current_ticket))
    }

    /**
     * This uses the same pos_yes and pos_no strings as the other two confirm dialogs, so rewording
     * either string changes all three.
     */
    internal val `lambda$1229291578`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val `lambda$-1007069448`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val `lambda$-844310769`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_close_till))
    }

    internal val `lambda$253007120`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_close_till_confirm))
    }

    internal val `lambda$1282947208`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val `lambda$-817384310`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val `lambda$-1082101286`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_create))
    }

    internal val `lambda$-1689816356`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_delete))
    }

    internal val `lambda$-2039359137`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_close))
    }

    /**
     * The description names the save action rather than the pause glyph, so screen readers
     * announce what tapping the button does.
     */
    internal val `lambda$912457245`: @Composable () -> Unit = {
        Icon(
            imageVector = PosPauseIcon,
            contentDescription = stringResource(R.string.pos_save_ticket),
        )
    }

    internal val `lambda$-253691769`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_close))
    }

    internal val `lambda$-24219548`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.pos_ticket_more),
        )
    }

    /**
     * Drawn in the theme's error colour, matching the tint of the Close icon below.
     */
    internal val `lambda$1304155611`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pos_cancel_ticket),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Passing null as the content description makes accessibility services skip this icon, so the
     * red cancel-ticket label above is what gets announced.
     */
    internal val `lambda$615599288`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
