/*
 * Holds fixed composable slot content for the point-of-sale screens: icons and localized labels.
 * Each is stored once as a property of a singleton object, so callers reuse the same lambda
 * instances rather than building new ones on each recomposition.
 */
package com.garnevel.fullservice.lite.ui.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.fullservice.lite.R

/**
 * Properties are created once, on first access. Each stringResource call runs only when the lambda
 * is composed, so labels follow the current resources rather than those at creation.
 */
internal object ComposableSingletons {
    // Slot content that draws nothing
    val emptyContent: @Composable () -> Unit = {}

    /**
     * Icon-only content, so the description gives accessibility services a label.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.pos_settings))
    }

    /**
     * maxLines = 1 stops long placeholder text from wrapping inside the search field.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these can be
     * passed straight in.
     */
    val yesButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    val noButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    val closeTillTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till))
    }

    val closeTillConfirmText: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till_confirm))
    }

    val createButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_create))
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_delete))
    }

    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_close))
    }

    /**
     * The description is null because the text beside it already labels the button.
     */
    val saveOrderButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.MoveToInbox, contentDescription = null)
        Text(stringResource(R.string.pos_save_order))
    }
}
