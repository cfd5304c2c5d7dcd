/*
 * Keeps the banner's two button labels as lambdas created once in an object. Both have a RowScope
 * receiver, so they fit a button's content slot.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.garnevel.retail.lite.R

/**
 * Composable lambdas used by [AppOrderBanner].
 */
object AppOrderBannerLambdas {
    val openText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_open), fontWeight = FontWeight.ExtraBold) }
    /**
     * maxLines = 1 holds this label to a single line and cuts it off instead of wrapping.
     */
    val afterThisSaleText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_after_this_sale), fontWeight = FontWeight.ExtraBold, maxLines = 1) }
}
