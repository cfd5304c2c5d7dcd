/*
 * Renders a one-line rounded bar, in inverse colors, saying that a scanned code matched no
 * product, and passes the user's two choices back to the caller. The caller supplies the code,
 * which is inserted into a formatted string resource, along with two callbacks. The composable
 * keeps no state, so showing or hiding the bar is entirely up to the caller. Each clickable
 * element carries its own automation id so UI tests can find it. Button content comes from shared
 * lambdas in UnknownScanPromptSingletons rather than from inline lambdas.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/**
 * Non-blocking bar shown when a scan matched no product. Offers:
 *  - a button that creates a product for the scanned code,
 *  - a close IconButton that dismisses the prompt.
 */
@Composable
fun UnknownScanPrompt(
    code: String,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The automation id is chained onto the caller's modifier, so the caller's own modifiers still
    // apply; inverseSurface paired with inverseOnSurface below keeps the text readable on the bar.
    Surface(
        modifier = modifier.automationId("unknownScanPrompt"),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, since the Text beside it
            // carries the message for accessibility.
            Icon(
                imageVector = Icons.Filled.HelpOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.inverseOnSurface,
            )
            // The scanned code is passed as a format argument to the string resource; maxLines = 1
            // keeps the bar one line tall, so a long code is cut off instead of wrapping.
            Text(
                text = stringResource(R.string.counter_unknown_scan, code),
                color = MaterialTheme.colorScheme.inverseOnSurface,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // A click only invokes onCreate and the prompt does not hide itself, so the caller
            // must remove it if needed.
            TextButton(
                onClick = onCreate,
                modifier = Modifier.automationId("btnCreateScannedProduct"),
                content = UnknownScanPromptSingletons.createButton,
            )
            // onDismiss is forwarded as is; removing the bar from the screen is left to the
            // caller.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.automationId("btnDismissUnknownScan"),
                content = UnknownScanPromptSingletons.dismissIcon,
            )
        }
    }
}
