/*
 * Holds fixed composable lambdas for the refund screen as vals of one object, so each lambda is
 * built once and the same instance is passed on every recomposition. The RowScope lambdas suit
 * slots that take RowScope content, such as button bodies; the others suit unscoped slots like
 * labels and icons.
 */
@file:Suppress("KotlinNameMatchesFile")

package com.garnevel.coffee.lite.ui.refund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.coffee.lite.R

/**
 * İade ekranında kullanılan, dışarıdan değer almayan composable içerikler.
 */
internal object ComposableSingletonsRefundScreenKt {
    val doneButtonLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.receipts_done)) }
    val reasonLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.receipts_reason_optional)) }
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.receipts_back)) }
    /**
     * These labels are literal text rather than string resources, so they are not localized.
     */
    val decrementLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
    val incrementLabel: @Composable RowScope.() -> Unit = { Text("+") }
}
