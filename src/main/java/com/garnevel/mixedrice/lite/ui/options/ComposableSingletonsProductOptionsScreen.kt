/*
 * Holds reusable composable lambdas, defined once at file level rather than rebuilt per call: a
 * back-arrow icon and minus and plus labels used as content for the product options screen.
 */
@file:Suppress(
    "UnusedReceiverParameter",
    "unused",
)

package com.garnevel.mixedrice.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.mixedrice.lite.R

/**
 * The icon's accessibility description is resolved from R.string.items_back, so it follows the
 * app's localized string resources.
 */
internal val backIconContent: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(R.string.items_back),
  )
}

/**
 * The RowScope receiver lets this and the plus label fill content slots typed as RowScope lambdas,
 * such as a Material Button's content.
 */
internal val decrementButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = "-")
}

internal val incrementButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = "+")
}
