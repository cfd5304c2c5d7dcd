package com.garnevel.core.designsystem.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Max content width for form-style screens on an expanded window. */
val FORM_MAX_WIDTH: Dp = 600.dp

/** Same role as [FORM_MAX_WIDTH], but wider, for list- and grid-style screens. */
val LIST_MAX_WIDTH: Dp = 900.dp

/**
 * Content frame for screens.
 *
 * On an expanded window it caps the content width at [maxWidth] and centers it at the top;
 * otherwise the content is shown as-is.
 */
@Composable
fun PosContentFrame(
    maxWidth: Dp = FORM_MAX_WIDTH,
    content: @Composable () -> Unit,
) {
    // content() is called from two different call sites, so crossing the expanded threshold does
    // not carry its remembered state over. Off expanded windows the content gets the parent's
    // constraints unchanged.
    if (!isExpandedWindow()) {
        content()
        return
    }
    // Width-constrained centering: full height, content capped at `maxWidth`.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn only caps the width: narrower content is not stretched and stays centered.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxHeight(),
        ) {
            content()
        }
    }
}
