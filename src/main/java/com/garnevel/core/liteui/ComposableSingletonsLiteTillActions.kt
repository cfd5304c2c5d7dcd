/*
 * Keeps ready-made composable lambdas as top-level values, each drawing one icon or one text label
 * for till actions such as saving tickets, locking or closing the till. Because each lambda is
 * stored once, every caller gets the same instance instead of a new one on each recomposition.
 * Icons with a null content description are treated as decorative by accessibility services.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Reads primaryDark from LocalLitePalette at the call site, so the tint follows whatever palette
 * the enclosing composition provides.
 */
internal val savedTicketsIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Default.BookmarkBorder,
            contentDescription = stringResource(R.string.lui_saved_tickets),
            tint = LocalLitePalette.current.primaryDark,
        )
    }

internal val moreIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Default.MoreHoriz,
            contentDescription = stringResource(R.string.lui_till_more),
            tint = LocalLitePalette.current.primaryDark,
        )
    }

/**
 * A no-op body for slots that require ColumnScope content but should draw nothing.
 */
internal val emptyColumnContentLambda: @Composable ColumnScope.() -> Unit = {}

internal val saveTicketTextLambda: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.lui_save_ticket))
    }

internal val pauseIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Default.Pause, contentDescription = null)
    }

internal val savedTicketsTextLambda: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.lui_saved_tickets))
    }

internal val bookmarkIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Default.BookmarkBorder, contentDescription = null)
    }

internal val lockTillTextLambda: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.lui_lock_till))
    }

internal val lockIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Default.Lock, contentDescription = null)
    }

/**
 * The error colour from MaterialTheme sets this label apart from the other till actions.
 */
internal val closeTillTextLambda: @Composable () -> Unit =
    @Composable {
        Text(
            stringResource(R.string.lui_close_till),
            color = MaterialTheme.colorScheme.error,
        )
    }

/**
 * Uses the same error tint as closeTillTextLambda, so this icon matches that label.
 */
internal val pointOfSaleIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Default.PointOfSale,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
