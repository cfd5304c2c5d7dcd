/*
 * Holds fixed composable contents: minus and plus icons with localized content descriptions, plus
 * three localized labels, one bold and one bold in the theme's inversePrimary color; internal
 * getters give other code in the module these stored lambdas.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Shared contents of the bill line action buttons.
private val lambda1901766291: @Composable () -> Unit = {
    Icon(Icons.Filled.Remove, stringResource(R.string.bla_less))
}

private val lambda1070138326: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, stringResource(R.string.bla_more))
}

/**
 * The RowScope receiver means these can only be passed where row-scoped content of type
 * RowScope.() -> Unit is expected.
 */
private val lambda1881339692: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bla_dont_cancel))
}

private val lambda1188597738: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bla_confirm_cancel), fontWeight = FontWeight.Bold)
}

/**
 * inversePrimary is read from MaterialTheme each time this composes, so the label follows the
 * current theme.
 */
private val lambda795637567: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.bla_undo),
        color = MaterialTheme.colorScheme.inversePrimary,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Each getter returns the same stored instance on every call, so callers never receive a newly
 * built lambda.
 */
internal fun getLambda1901766291Fnbui() = lambda1901766291

internal fun getLambda1070138326Fnbui() = lambda1070138326

internal fun getLambda1881339692Fnbui() = lambda1881339692

internal fun getLambda1188597738Fnbui() = lambda1188597738

internal fun getLambda795637567Fnbui() = lambda795637567
