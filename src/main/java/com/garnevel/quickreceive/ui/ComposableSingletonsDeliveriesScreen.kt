/*
 * Holds prebuilt composable lambdas for the deliveries screen as top-level values, so each is
 * created once and the same instance is passed as a slot argument on every recomposition. Two are
 * LazyItemScope extensions and fit the item content of a lazy list. The rest are icon slots.
 * Strings and theme colors are read inside the lambdas, so they resolve against the current locale
 * and theme each time they compose.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.quickreceive.R

/**
 * An extension on LazyItemScope, so it matches the item content parameter of a lazy list;
 * SectionLabel receives the resolved history string.
 */
internal val deliveriesHistoryLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel(stringResource(R.string.consign_history)) }

/**
 * Fills the row width and adds 40 dp of top padding, so the spinner sits centered horizontally
 * with a gap above it.
 */
internal val deliveriesLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
}

/**
 * contentDescription is null, so accessibility services skip this icon. The tint comes from
 * onSurfaceVariant in the current theme.
 */
internal val deliveriesSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Same tint and null description as the search icon, drawn with the close glyph.
 */
internal val deliveriesClearIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * No tint is given, so Icon falls back to its default content color. The size is fixed at 22 dp.
 */
internal val deliveriesAddIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(22.dp)) }

/**
 * Unlike the search and clear icons, this one has a localized description, so screen readers
 * announce it.
 */
internal val deliveriesCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.deliveries_close),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Same content as deliveriesCloseIcon; as a separate value it is a distinct lambda instance.
 */
internal val deliveriesCloseIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.deliveries_close),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
