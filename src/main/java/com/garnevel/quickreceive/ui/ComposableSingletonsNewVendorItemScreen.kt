/*
 * Keeps three icon lambdas for the new vendor item screen as top-level values, each created once
 * and reused as a slot argument. When composed, each reads its label from string resources and its
 * tint from the current theme.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.quickreceive.R

/**
 * An AutoMirrored icon, so the arrow flips in right-to-left layouts. It is tinted onSurface.
 */
internal val newItemBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = stringResource(R.string.receive_back),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The values are pulled into locals before the call, which gives the same result as passing them
 * inline. The icon is 16 dp with the surface color as tint.
 */
internal val newItemRemovePhotoIcon: @Composable () -> Unit = {
    val imageVector = Icons.Filled.Close
    val contentDescription = stringResource(R.string.new_item_photo_remove)
    val tint = MaterialTheme.colorScheme.surface
    Icon(imageVector = imageVector, contentDescription = contentDescription, modifier = Modifier.size(16.dp), tint = tint)
}

/**
 * Also auto-mirrored, so the backspace glyph points the correct way in right-to-left layouts. It
 * has a localized description for screen readers.
 */
internal val newItemBackspaceIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Backspace,
        contentDescription = stringResource(R.string.receive_backspace),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
