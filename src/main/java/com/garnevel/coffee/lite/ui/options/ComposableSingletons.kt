/*
 * Holds composable lambdas as properties of a single object, so every caller reads the same lambda
 * instances rather than building new ones on each recomposition.
 */
package com.garnevel.coffee.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.coffee.lite.R

/**
 * Shared composable lambdas for the product options screen: the back icon
 * and the "-" / "+" labels of the quantity buttons.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
    /**
     * The content description is resolved with stringResource each time the icon composes, so it
     * follows the current locale.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.items_back)
        )
    }

    /**
     * The RowScope receiver lets this lambda fill content slots typed RowScope.() -> Unit.
     */
    val minusText: @Composable RowScope.() -> Unit = {
        Text("-")
    }

    /**
     * Like minusText, the label is a literal rather than a string resource.
     */
    val plusText: @Composable RowScope.() -> Unit = {
        Text("+")
    }
}
