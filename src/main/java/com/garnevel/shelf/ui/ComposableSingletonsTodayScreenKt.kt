/*
 * Holds fixed Compose content for the today screen as lambda fields of one Kotlin object: an
 * empty-state list item, plus an icon and an extra-bold label for a shelf scan button. None of the
 * lambdas captures outside state, so each can be stored once and passed wherever a content slot is
 * expected. The empty item has a LazyItemScope receiver, so it can only be emitted inside a lazy
 * list.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R

/**
 * Because this is an object, its fields are initialized once, on first access, and every caller
 * shares the same lambda instances. The backticked name containing a dollar sign must be
 * referenced exactly as written.
 */
object `ComposableSingletons$TodayScreenKt` {
    // Empty-state list item shown when there is nothing scheduled for today
    internal val todayEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.shelf_today_empty),
            Modifier
                .padding(vertical = 32.dp)
                .fillMaxWidth()
                .automationId("todayEmpty"),
            color = ShelfColors.Muted,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    // Leading icon of the scan button
    internal val scanShelfIcon: @Composable () -> Unit = {
        Icon(
            KhaiDIcons.scan,
            contentDescription = null
        )
    }

    // Label of the scan button
    internal val scanShelfText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.shelf_scan_a_shelf),
            fontWeight = FontWeight.ExtraBold
        )
    }
}
