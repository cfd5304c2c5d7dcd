/*
 * Keeps the fixed labels, icons and one status card for the order-queue screen as composable
 * lambdas in a single object, so the same instance is handed over on every recomposition. The
 * imported R is com.garnevel.core.posui.R, so most strings name com.garnevel.qsr.lite resources in
 * full, and one icon reads from com.garnevel.core.liteui. Lambdas with a RowScope receiver fit
 * row-based slots such as button content. allDoneCardContent takes a ColumnScope receiver, which
 * fits column slots such as Material 3 card content.
 */
@file:Suppress("ktlint:standard:property-naming")

package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.R

object ComposableSingletonsQueueScreenKt {
    internal val cancelOrderTitle: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_cancel,
            ),
        )
    }

    internal val cancelOrderNo: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(com.garnevel.qsr.lite.R.string.pos_no),
        )
    }

    internal val cancelOrderYes: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(com.garnevel.qsr.lite.R.string.pos_yes),
        )
    }

    /**
     * Unqualified R resolves to the imported com.garnevel.core.posui.R, so this is the shared cash
     * list title.
     */
    internal val cashListText: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.cash_list_title,
            ),
        )
    }

    internal val newOrderIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_new,
            ),
        )
    }

    /**
     * A null content description makes accessibility services skip the icon. The error tint
     * matches the error-coloured text in cancelMenuText.
     */
    internal val cancelErrorIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelMenuText: @Composable () -> Unit = {
        Text(
            stringResource(com.garnevel.qsr.lite.R.string.queue_cancel),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * With a null description this icon is skipped by accessibility services, so any meaning has
     * to come from text placed near it.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Edit,
            null,
        )
    }

    internal val editText: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_edit,
            ),
        )
    }

    internal val printIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Print,
            null,
        )
    }

    internal val reprintText: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_reprint,
            ),
        )
    }

    /**
     * The icon has a content description, so a screen reader can announce it.
     */
    internal val queueMoreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.MoreVert,
            stringResource(com.garnevel.qsr.lite.R.string.queue_more),
        )
    }

    internal val dismissText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_dismiss,
            ),
        )
    }

    /**
     * Uses the same glyph as queueMoreIcon, but its description comes from the
     * com.garnevel.core.liteui resources.
     */
    internal val tillMoreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.MoreVert,
            stringResource(
                com.garnevel.core.liteui.R.string.lui_till_more,
            ),
        )
    }

    internal val secondNewOrderIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            stringResource(
                com.garnevel.qsr.lite.R.string.queue_new,
            ),
        )
    }

    internal val closeTillConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.pos_close_till_confirm,
            ),
        )
    }

    internal val closeTillText: @Composable () -> Unit = {
        Text(
            stringResource(
                com.garnevel.qsr.lite.R.string.pos_close_till,
            ),
        )
    }

    internal val closeTillNo: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(com.garnevel.qsr.lite.R.string.pos_no),
        )
    }

    internal val closeTillYes: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(com.garnevel.qsr.lite.R.string.pos_yes),
        )
    }

    /**
     * The row fills the width, is padded by 18dp on every side, keeps 14dp between its children
     * and centres them vertically.
     */
    internal val allDoneCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) comes from the enclosing RowScope. The row measures BurgerMark first and
            // gives this column all the remaining width, so long text wraps instead of pushing the
            // mark out. Example: on a 360dp row, the padding leaves 324dp; if the mark were 48dp
            // wide, the column would get 324 - 48 - 14 = 262dp.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    stringResource(com.garnevel.qsr.lite.R.string.queue_all_done),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The hint sits 3dp below the title. It uses onSurfaceVariant in bodyMedium,
                // against the bold titleLarge title.
                Text(
                    stringResource(
                        com.garnevel.qsr.lite.R.string.queue_all_done_hint,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Placed after the weighted column, so it sits at the row's end with only its own
            // width.
            BurgerMark()
        }
    }
}
