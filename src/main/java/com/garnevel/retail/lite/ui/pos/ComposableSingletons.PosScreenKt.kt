/*
 * Holds fixed composable slot lambdas for the point-of-sale screen: icons with localized
 * descriptions, dialog titles, button labels and empty slots. Each is a single val in an object,
 * so callers pass the same lambda instance every time instead of building a new one on each
 * composition. Strings are looked up with stringResource when a lambda is composed, so they follow
 * the current configuration. Lambdas with a RowScope receiver fit slots that take row content; the
 * rest fit plain slots. None holds state, so the order of use does not matter.
 */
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
    internal val emptySyncLine: @Composable () -> Unit = { }

    /** Empty slot content. */
    internal val emptyContent: @Composable () -> Unit = { }

    /** Empty slot content inside a Box. */
    internal val emptyOverlay: @Composable BoxScope.() -> Unit = { }

    /**
     * The content description gives the icon-only settings control an accessibility label.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.pos_settings),
        )
    }

    internal val scanIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCodeScanner,
            contentDescription = stringResource(R.string.pos_scan),
        )
    }

    /**
     * The maxLines value of 1 keeps the hint on a single line even when the translation is long.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }

    /**
     * The label comes from the R class of com.garnevel.core.posui, not from this module's R.
     */
    internal val cancelOpenAmountText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(com.garnevel.core.posui.R.string.common_cancel))
    }

    internal val cancelTicketTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_cancel_ticket))
    }

    /**
     * The yes and no labels for the cancel, replace and close-till dialogs use the same strings
     * but are separate values, so changing one dialog's label leaves the others as they are.
     */
    internal val yesCancelTicketText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val noCancelTicketText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val savedTicketsTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_saved_tickets))
    }

    internal val replaceCurrentTicketText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_replace_current_ticket))
    }

    internal val yesReplaceTicketText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val noReplaceTicketText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val closeTillText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_close_till))
    }

    internal val closeTillConfirmText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pos_close_till_confirm))
    }

    internal val yesCloseTillText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_yes))
    }

    internal val noCloseTillText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_no))
    }

    internal val createOpenAmountText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_create))
    }

    /**
     * The RowScope receiver lets this label be used as the content of a row-based slot.
     */
    internal val deleteDigitText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_delete))
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_close))
    }

    /**
     * PosPauseIcon is used here rather than a Material icon; the description still names the
     * action as saving the ticket.
     */
    internal val saveTicketIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PosPauseIcon,
            contentDescription = stringResource(R.string.pos_save_ticket),
        )
    }

    internal val closeSavedTicketsText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pos_close))
    }

    /**
     * The more-options icon carries its own description because the control shows no text.
     */
    internal val ticketMoreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.pos_ticket_more),
        )
    }

    /**
     * The error color from the active color scheme marks cancelling as destructive and updates
     * with the theme.
     */
    internal val cancelTicketMenuText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pos_cancel_ticket),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The tint matches the menu text's error color, and a null description makes accessibility
     * services treat the icon as decorative.
     */
    internal val cancelTicketMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
