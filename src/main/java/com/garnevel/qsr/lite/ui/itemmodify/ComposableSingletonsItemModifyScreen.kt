/*
 * Holds the item-modify screen's fixed composable pieces: the back icon, the delete, step, zero
 * and save labels. Each is a lambda stored as a property of this object, so it is created once and
 * every caller reuses the same instance. Lambdas with a RowScope receiver fit row-based content
 * slots such as a button's content; backIcon and zeroText take no receiver.
 */
package com.garnevel.qsr.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.qsr.lite.R

object ComposableSingletonsItemModifyScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.items_back)
        )
    }

    /**
     * Shown in the theme's error colour, read from the current colorScheme each time it is
     * composed.
     */
    val deleteText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.items_delete),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Uses the Unicode minus sign rather than a hyphen, with the same headlineSmall style as the
     * plus label so both step labels match.
     */
    val minusText: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2212",
            style = MaterialTheme.typography.headlineSmall
        )
    }

    val plusText: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
            style = MaterialTheme.typography.headlineSmall
        )
    }

    val zeroText: @Composable () -> Unit = {
        Text(text = "0")
    }

    val saveChangesText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.items_save_changes),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
