/*
 * Keeps composable lambdas as single shared properties, so callers can pass the same instance as
 * slot content instead of building a new lambda on each composition. Four take a RowScope
 * receiver, which suits row-based slots such as button content. The icon and the zero label take
 * no receiver. Labels come from string resources and theme styles, so they follow locale and
 * MaterialTheme.
 */
@file:Suppress("unused")

package com.garnevel.mixedrice.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.mixedrice.lite.R

object ComposableSingletonsItemModifyScreenKt {
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.items_back)) }

    internal val deleteText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.items_delete), color = MaterialTheme.colorScheme.error) }

    /**
     * Minus and plus share headlineSmall so the two step labels match in size.
     */
    internal val minusText: @Composable RowScope.() -> Unit = { Text(text = "\u2212", style = MaterialTheme.typography.headlineSmall) }

    internal val plusText: @Composable RowScope.() -> Unit = { Text(text = "+", style = MaterialTheme.typography.headlineSmall) }

    internal val zeroText: @Composable () -> Unit =  { Text("0") }

    internal val saveChangesText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.items_save_changes), style = MaterialTheme.typography.titleMedium) }
}
