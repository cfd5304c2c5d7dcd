/*
 * Holds the share-shop screen's fixed composable lambdas: a back-arrow icon and the "done" button
 * label. Keeping them as object values creates each lambda once, so it can be reused on every
 * recomposition.
 */
package com.garnevel.core.posui.shareshop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

/**
 * Both values call stringResource, so they may only be invoked inside a composition.
 */
internal object ComposableSingletonsShareShopScreenKt {
    /** Back arrow for the share screen's top bar. */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.share_shop_back),
        )
    }

    /** Label of the share screen's "done" button. */
    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.share_shop_done))
    }
}
