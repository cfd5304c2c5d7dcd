package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.strings.KhaiDLocalizedStrings
import com.garnevel.count.ui.automationId

/** Small badge marking an item as left out. */
@Composable
fun LeftOutBadge(modifier: Modifier = Modifier) {
    // The "leftOutBadge" tag is added after the caller's modifier, so tests can find the badge.
    // The neutral surfaceVariant colour sets it apart from the discontinued badge.
    Surface(
        modifier = modifier.automationId("leftOutBadge"),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Same shape and padding as the discontinued badge, so the two line up side by side.
        Text(
            text = KhaiDLocalizedStrings.current.countLeftOutBadge,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}
