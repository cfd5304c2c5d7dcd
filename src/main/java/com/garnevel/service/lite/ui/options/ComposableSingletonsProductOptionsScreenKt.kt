package com.garnevel.service.lite.ui.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.service.lite.R

/** Shared composable lambdas used by the product options screen. */
internal object ComposableSingletonsProductOptionsScreenKt {

    /** Back-navigation icon. */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.items_back))
    }

    /** Label of the decrement button. */
    val decrementLabel: @Composable RowScope.() -> Unit = {
        Text("-")
    }

    /** Label of the increment button. */
    val incrementLabel: @Composable RowScope.() -> Unit = {
        Text("+")
    }
}
