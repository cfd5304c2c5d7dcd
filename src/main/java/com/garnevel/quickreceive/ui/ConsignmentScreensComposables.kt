/*
 * Holds stored composable lambdas for consignment screens, so each piece of UI is built once and
 * reused. Three have a LazyItemScope receiver, so they can be passed directly as the content of a
 * lazy list item. Each reads its strings and colors from resources and the MaterialTheme when
 * composed.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.R

/**
 * onErrorContainer is the theme color for content drawn on an errorContainer surface.
 */
internal val rejectedDismissText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.receive_rejected_dismiss),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Full width lets the note wrap across the row, and a 16sp line height over 11sp text spaces out
 * the wrapped lines.
 */
internal val openOnlyNoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.consignment_collect_open_only),
        modifier = Modifier.fillMaxWidth().automationId("vendorOpenOnlyNote"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}

/**
 * Full width combined with center alignment keeps the spinner centered across the list row.
 */
internal val progressItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Without fillMaxWidth, the text is measured to its own width.
 */
internal val countInstructionsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.consignment_count_instructions),
        modifier = Modifier.automationId("countInstructions"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
