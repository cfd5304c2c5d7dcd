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

/**
 * Each lambda is held once in this object, so every recomposition reuses the same instance instead
 * of allocating a new one.
 */
object ComposableSingletonsItemModifyScreenKt {
    internal val `lambda$-1628230458`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.items_back)) }

    internal val `lambda$-587342649`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.items_delete), color = MaterialTheme.colorScheme.error) }

    /**
     * Uses the Unicode minus sign, not an ASCII hyphen, to pair visually with the plus label.
     */
    internal val `lambda$-1629717556`: @Composable RowScope.() -> Unit = { Text(text = "\u2212", style = MaterialTheme.typography.headlineSmall) }

    internal val `lambda$-1162994237`: @Composable RowScope.() -> Unit = { Text(text = "+", style = MaterialTheme.typography.headlineSmall) }

    /**
     * A fixed literal rather than a string resource, so it reads the same in every locale.
     */
    internal val `lambda$-714074190`: @Composable () -> Unit =  { Text("0") }

    internal val `lambda$-244664424`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.items_save_changes), style = MaterialTheme.typography.titleMedium) }
}
