package com.garnevel.mixedrice.lite.ui.pos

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
import com.garnevel.mixedrice.lite.R

/**
 * Non-capturing composable lambda instances shared across [PosScreen] compositions.
 *
 * Keeping a single instance of each lambda avoids allocating a new lambda object on
 * every recomposition, so composables that take them as parameters see stable arguments.
 */
internal object ComposableSingletons {

    /** Empty composable content. */
    val emptyContent: @Composable () -> Unit = {}

    /** Settings cog icon. */
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.pos_settings))
    }

    /** Single-line search field placeholder text. */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }

    /** "Cancel ticket" text. */
    val cancelTicketTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_cancel_ticket))
    }

    /** "Yes" button label. */
    val cancelTicketYes: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val cancelTicketNo: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Saved tickets" title text. */
    val savedTicketsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_saved_tickets))
    }

    /** "Replace current ticket" prompt text. */
    val replaceCurrentTicketText: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_replace_current_ticket))
    }

    /** "Yes" button label. */
    val replaceTicketYes: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val replaceTicketNo: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Close till" title text. */
    val closeTillTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till))
    }

    /** Close-till confirmation text. */
    val closeTillConfirmText: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till_confirm))
    }

    /** "Yes" button label. */
    val closeTillYes: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val closeTillNo: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Create" button label. */
    val createButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_create))
    }

    /** "Delete" button label. */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_delete))
    }

    /** "Add" button label. */
    val addButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_add))
    }

    /** "Cancel" button label. */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_cancel))
    }

    /** "Close" button label. */
    val cartCloseButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_close))
    }

    /** "Save ticket" icon (pause symbol). */
    val saveTicketIcon: @Composable () -> Unit = {
        Icon(
            PosPauseIcon,
            contentDescription = stringResource(R.string.pos_save_ticket),
        )
    }

    /** "Close" button label. */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_close))
    }

    /** Three-vertical-dot overflow icon for the ticket. */
    val ticketMoreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.pos_ticket_more))
    }

    /** Error-tinted "Cancel ticket" label. */
    val cancelTicketMenuText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pos_cancel_ticket),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /** Error-tinted close (✕) icon without a content description. */
    val closeErrorIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
