/*
 * Top-level composable lambdas that the held-count screens hand to slots: dialog titles, button
 * labels, lazy-list items and a warning icon. Each is a single `val` instance, so passing one to a
 * slot reuses that instance instead of building a new lambda. The receiver types set where they
 * can run: `RowScope` labels go inside button content, and `LazyItemScope` items go inside a lazy
 * list. They share no state and read strings and theme values when they compose.
 */
package com.garnevel.count.ui.held

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.count.R
import com.garnevel.count.ui.count.DangerInk

/** Composable lambdas used by the held-count screens. */

internal val DiscardTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.held_discard_title))
}

/**
 * Renders the same text and colour as `DiscardActionLabel`, but the two are separate instances, so
 * editing one leaves the other unchanged.
 */
internal val DiscardButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.held_discard), color = DangerInk)
}

/**
 * Uses the count screen's cancel string rather than a held-specific one.
 */
internal val CancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.count_cancel))
}

internal val DiscardActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.held_discard), color = DangerInk)
}

/**
 * Lazy-list item shown while a check is running: a spinner and a label, centred in a full-width
 * row.
 */
internal val CheckingRow: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is 22dp, the same size as the icon in `WarningIcon`.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.size(10.dp))
        Text(
            stringResource(R.string.post_checking),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * This item and the next each pass one resource string to `Notice` and differ only in which string
 * they pass.
 */
internal val PostCheckFailedItem: @Composable LazyItemScope.() -> Unit = {
    Notice(stringResource(R.string.post_check_failed))
}

internal val PostPreviewOfflineItem: @Composable LazyItemScope.() -> Unit = { Notice(stringResource(R.string.post_preview_offline)) }

/**
 * `clip` comes before `background`, so the fill follows the rounded top corners and the bottom
 * corners stay square. `padding` comes after, so the fill also covers the padded area.
 */
internal val PostHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // `weight(1f)` takes the leftover width, which pushes the close text to the end of the
        // row. It resolves through the `Row`'s `RowScope`.
        Text(
            stringResource(R.string.post_header_line),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            stringResource(R.string.post_header_close),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

internal val HeaderSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

/**
 * The 40dp box centres the 22dp icon, leaving 9dp of space on each side.
 */
internal val WarningIcon: @Composable () -> Unit = {
    Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null `contentDescription` leaves the icon unannounced by accessibility services.
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(22.dp), tint = com.garnevel.core.designsystem.theme.warnInk)
    }
}

internal val ConflictNotNowLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_not_now))
}
