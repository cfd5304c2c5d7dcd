/*
 * Defines top-level composable lambdas, two text button labels and a back-arrow icon, each built
 * once so every caller gets the same instance.
 */
package com.garnevel.fullservice.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.fullservice.lite.R

// Label of the button that lowers the quantity.
internal val decreaseButtonContent: @Composable (RowScope.() -> Unit) =
    @Composable { Text(text = "-") }

// Label of the button that raises the quantity.
internal val increaseButtonContent: @Composable (RowScope.() -> Unit) =
    @Composable { Text(text = "+") }

/**
 * The icon's screen-reader description is read from a string resource during composition, so it
 * follows the current locale; the auto-mirrored arrow flips in right-to-left layouts.
 */
internal val backIconContent: @Composable (() -> Unit) =
    @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.items_back),
        )
    }
