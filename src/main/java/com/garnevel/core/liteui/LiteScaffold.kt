package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A full-size frame that centers its content in a column capped at [maxContentWidth], so wide
 * screens don't stretch the content edge to edge.
 */
@Composable
fun LiteScaffold(
    modifier: Modifier = Modifier,
    maxContentWidth: Dp = 560.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The backdrop fills the whole screen so the margins on either side of the capped column share
    // the theme background; TopCenter centres that column horizontally.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn must come before fillMaxWidth: fillMaxWidth then takes the capped width, so the
        // column is full width up to 560dp by default and no wider.
        Box(
            modifier = Modifier
                .widthIn(max = maxContentWidth)
                .fillMaxWidth()
                .fillMaxHeight()
                // tag the centered column, not the full-bleed backdrop
                .testTag("liteContent"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content runs in the inner box's scope, so its align() calls place things within
            // the capped column.
            content()
        }
    }
}
