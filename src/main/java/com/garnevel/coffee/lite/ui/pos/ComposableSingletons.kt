/*
 * Holds fixed composable lambdas that the point-of-sale screens pass as slot content: icons,
 * button labels, dialog titles and texts, and a search placeholder. Each is one stored value in a
 * singleton object, so callers hand over the same instance on every recomposition. Every lambda
 * resolves its string resource only when it composes, so the shown text follows the current locale
 * and configuration.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.coffee.lite.R

internal object ComposableSingletons {
    /**
     * The content description gives screen readers a label for the settings icon.
     */
    val settingsIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.pos_settings))
    }
    /**
     * Composes nothing, for use where a slot needs a lambda but nothing should be drawn.
     */
    val emptyContent: @Composable (() -> Unit) = {
    }
    /**
     * The RowScope receiver matches the content slot of Material buttons, which lay their children
     * out in a row.
     */
    val cancelTicketYes: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_yes))
    }
    val cancelTicketNo: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_no))
    }
    val createButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_create))
    }
    /**
     * These use the same strings as the cancel-ticket answers but are separate fields, so one
     * dialog's labels can change without touching another's.
     */
    val replaceTicketYes: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_yes))
    }
    val replaceTicketNo: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_no))
    }
    val closeTillYes: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_yes))
    }
    val closeTillNo: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_no))
    }
    /**
     * maxLines = 1 keeps a long placeholder translation from wrapping inside the search field.
     */
    val searchPlaceholder: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }
    val savedTicketsTitle: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_saved_tickets))
    }
    val cancelTicketTitle: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_cancel_ticket))
    }
    val replaceCurrentTicketText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_replace_current_ticket))
    }
    val closeTillTitle: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_close_till))
    }
    val closeTillConfirmText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_close_till_confirm))
    }
    val secondCloseButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_close))
    }
    val saveTicketIcon: @Composable (() -> Unit) = {
        Icon(imageVector = PosPauseIcon, contentDescription = stringResource(R.string.pos_save_ticket))
    }
    val closeButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_close))
    }
    val deleteButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.pos_delete))
    }
    val ticketMoreIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = stringResource(R.string.pos_ticket_more))
    }
    /**
     * The theme's error color marks cancelling as a destructive choice among the menu items.
     */
    val cancelTicketMenuText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.pos_cancel_ticket),
            color = MaterialTheme.colorScheme.error)
    }
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative, and the
     * error tint follows the theme.
     */
    val closeErrorIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
}
