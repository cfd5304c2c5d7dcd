package com.garnevel.retail.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.retail.lite.R

/**
 * Shared composable lambdas used by the product options screen.
 */
internal object ComposableSingletonsProductOptionsScreen {

    /**
     * Back arrow icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.items_back)
        )
    }

    /**
     * Label of a "-" button.
     */
    val decrementLabel: @Composable RowScope.() -> Unit = {
        Text("-")
    }

    /**
     * Label of a "+" button.
     */
    val incrementLabel: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    /**
     * Label of the clear button.
     */
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.items_clear),
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Content that renders nothing.
     */
    val emptyContent: @Composable () -> Unit = {}

    /**
     * Label of a second "-" button.
     */
    val secondDecrementLabel: @Composable RowScope.() -> Unit = {
        Text("-")
    }

    /**
     * Label of a second "+" button.
     */
    val secondIncrementLabel: @Composable RowScope.() -> Unit = {
        Text("+")
    }
}
