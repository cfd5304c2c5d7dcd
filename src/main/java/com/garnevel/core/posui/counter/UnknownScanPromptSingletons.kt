/*
 * Supplies the fixed slot contents of a prompt about a scanned code: a create action label and a
 * close icon. Both take their colours from Material 3's inverse palette and resolve them at
 * composition time.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.garnevel.core.posui.R

// Cached slot lambdas — hoisted out of the function body so they aren't
// re-allocated on every recomposition of UnknownScanPrompt.
internal object UnknownScanPromptSingletons {

    /**
     * inversePrimary is the action colour Material 3 intends for content on an inverseSurface
     * container.
     */
    val createButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.counter_unknown_scan_create),
            color = MaterialTheme.colorScheme.inversePrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The close icon carries a content description, so accessibility services can announce it even
     * though it shows no text.
     */
    val dismissIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(R.string.counter_unknown_scan_dismiss),
            tint = MaterialTheme.colorScheme.inverseOnSurface,
        )
    }
}
