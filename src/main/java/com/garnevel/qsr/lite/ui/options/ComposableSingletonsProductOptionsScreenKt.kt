/*
 * Holds three composable content lambdas as object fields, so every use shares one instance
 * instead of building a new lambda.
 */
package com.garnevel.qsr.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.qsr.lite.R

/**
 * Shared composable lambdas used by ProductOptionsScreen: the back arrow icon
 * and the "-" / "+" quantity button labels.
 */
internal object ComposableSingletonsProductOptionsScreenKt {
    /**
     * The icon's accessibility description comes from a string resource, so it follows the device
     * locale.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.items_back)
        )
    }

    /**
     * The RowScope receiver lets this lambda fill content slots typed as row-scoped, such as
     * Material3 button content.
     */
    internal val minusText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "-")
    }

    /**
     * It has the same RowScope receiver as minusText, so either label fits the same slot type.
     */
    internal val plusText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "+")
    }
}
