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
    val lambda_957758329: @Composable () -> Unit = {}

    /** Settings cog icon. */
    val lambda_120912363: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.pos_settings))
    }

    /** Single-line search field placeholder text. */
    val lambda_244685818: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_search_placeholder), maxLines = 1)
    }

    /** "Cancel ticket" text. */
    val lambda_327418626: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_cancel_ticket))
    }

    /** "Yes" button label. */
    val lambda_2039041765: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val lambda_1098121123: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Saved tickets" title text. */
    val lambda_784922687: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_saved_tickets))
    }

    /** "Replace current ticket" prompt text. */
    val lambda_938695742: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_replace_current_ticket))
    }

    /** "Yes" button label. */
    val lambda_680896710: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val lambda_988442820: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Close till" title text. */
    val lambda_1665256316: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till))
    }

    /** Close-till confirmation text. */
    val lambda_1661750051: @Composable () -> Unit = {
        Text(stringResource(R.string.pos_close_till_confirm))
    }

    /** "Yes" button label. */
    val lambda_184798549: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_yes))
    }

    /** "No" button label. */
    val lambda_2120720407: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_no))
    }

    /** "Create" button label. */
    val lambda_1136203366: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_create))
    }

    /** "Delete" button label. */
    val lambda_2080198184: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_delete))
    }

    /** "Add" button label. */
    val lambda_129867419: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_add))
    }

    /** "Cancel" button label. */
    val lambda_814127399: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_cancel))
    }

    /** "Close" button label. */
    val lambda_1046781081: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_close))
    }

    /** "Save ticket" icon (pause symbol). */
    val lambda_440694885: @Composable () -> Unit = {
        Icon(
            PosPauseIcon,
            contentDescription = stringResource(R.string.pos_save_ticket),
        )
    }

    /** "Close" button label. */
    val lambda_933111494: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_close))
    }

    /** Three-vertical-dot overflow icon for the ticket. */
    val lambda_1980856381: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.pos_ticket_more))
    }

    /** Error-tinted "Cancel ticket" label. */
    val lambda_1776552806: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pos_cancel_ticket),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /** Error-tinted close (✕) icon without a content description. */
    val lambda_1758940009: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
