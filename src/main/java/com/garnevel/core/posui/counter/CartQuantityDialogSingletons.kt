/*
 * Holds the fixed icon and text slot contents of the cart quantity dialog as lambdas created once
 * with the object. Each lambda reads strings, theme colours or the currency symbol only when it is
 * invoked inside a composition, so a cached lambda still shows the locale, theme and symbol in
 * effect where it is placed.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.posui.R

// Cached slot lambdas — hoisted out of the function body so they aren't
// re-allocated on every recomposition of CartQuantityDialog.
internal object CartQuantityDialogSingletons {

    /**
     * The content description comes from resources, so accessibility services can announce what a
     * bare minus glyph does.
     */
    val lessIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, stringResource(R.string.cart_qty_less))
    }
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, stringResource(R.string.cart_qty_more_items))
    }
    val percentText: @Composable () -> Unit = { Text("%") }
    /**
     * The symbol is read from the composition local at call time, so it shows whatever value the
     * surrounding tree provides, not one captured when the object was built.
     */
    val currencySymbolText: @Composable () -> Unit = { Text(LocalCurrencySymbol.current) }
    val moreText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cart_qty_more))
    }
    val changeChoicesText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cart_change_choices))
    }
    /**
     * Icon and text become siblings in the caller's row; the icon has no content description
     * because the text beside it already names the action, and both use the theme's error colour.
     */
    val deleteRow: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error)
        Text(
            stringResource(R.string.cart_swipe_remove),
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Keypad "done" button label.
    val padDone: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cart_pad_done))
    }
}
