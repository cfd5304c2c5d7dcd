/*
 * Draws a small pill-shaped badge on the warning background to mark an item as discontinued. Its
 * text comes from KhaiDLocalizedStrings.current rather than from the app's string resource. That
 * resource is read only by the private discontinuedBadge lambda, which also sets the warnInk
 * colour and wider padding.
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
import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import com.garnevel.core.designsystem.strings.KhaiDLocalizedStrings
import com.garnevel.core.designsystem.theme.warnGround
import com.garnevel.count.ui.automationId

/** Warning chip text for the discontinued badge. */
private val discontinuedBadge: @Composable () -> Unit = {
    Text(
        stringResource(R.string.count_discontinued_badge),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = warnInk,
        maxLines = 1,
    )
}

/** Small badge marking an item as discontinued. */
@Composable
fun DiscontinuedBadge(modifier: Modifier = Modifier) {
    // The automation tag is appended after the caller's modifier, so the caller's own modifiers
    // apply first.
    Surface(
        modifier = modifier.automationId("discontinuedBadge"),
        shape = CircleShape,
        color = warnGround,
    ) {
        // No text colour or weight is set here, unlike in the chip lambda above. Only the label
        // style and the tight padding shape the text.
        Text(
            text = KhaiDLocalizedStrings.current.countDiscontinuedBadge,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}
