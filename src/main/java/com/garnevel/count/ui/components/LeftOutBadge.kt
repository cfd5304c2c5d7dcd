/*
 * Draws a small pill-shaped badge on the surfaceVariant background to mark an item as left out.
 * Its text comes from KhaiDLocalizedStrings.current rather than from the app's string resource.
 * That resource is read only by the private leftOutBadge lambda, which also sets the colour, the
 * weight and wider padding.
 */
package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.count.R
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import com.garnevel.core.designsystem.strings.KhaiDLocalizedStrings
import com.garnevel.count.ui.automationId

/** Neutral chip text for the left-out badge. */
private val leftOutBadge: @Composable () -> Unit = {
    Text(
        stringResource(R.string.count_left_out_chip),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

/** Small badge marking an item as left out. */
@Composable
fun LeftOutBadge(modifier: Modifier = Modifier) {
    // The automation tag is appended after the caller's modifier, and the neutral surfaceVariant
    // colour separates this badge from the warning-coloured discontinued badge.
    Surface(
        modifier = modifier.automationId("leftOutBadge"),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Padding is 6 by 1 dp here, tighter than the 8 by 3 dp used in the chip lambda above.
        Text(
            text = KhaiDLocalizedStrings.current.countLeftOutBadge,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}
