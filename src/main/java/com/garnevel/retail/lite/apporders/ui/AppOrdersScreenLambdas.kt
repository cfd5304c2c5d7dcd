/*
 * Stores the orders screen's icons and button labels as lambdas created once in an object, so each
 * recomposition receives the same instances. Labels with a RowScope receiver fit button content
 * slots. The back icon takes no receiver and can fill any plain composable slot.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.garnevel.retail.lite.R

/**
 * Composable lambdas used by [AppOrdersScreen].
 */
object AppOrdersScreenLambdas {
    /**
     * Emits no UI, which fills a required composable slot with nothing.
     */
    val placeholder: @Composable () -> Unit = {}
    val retryHandoverText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_retry_handover)) }
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back)) }
    /**
     * Shows the same string as retryHandoverText with the default font weight. The two lambdas are
     * separate instances.
     */
    val retryHandoverButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_retry_handover)) }
    val handOverText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_hand_over), fontWeight = FontWeight.ExtraBold) }
    val deliveredText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_delivered), fontWeight = FontWeight.ExtraBold) }
    /**
     * Bold rather than ExtraBold, so this label and paymentReceivedText sit a step lighter than
     * the hand-over and delivered labels.
     */
    val viewSlipText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_view_slip), fontWeight = FontWeight.Bold) }
    val paymentReceivedText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_payment_received), fontWeight = FontWeight.Bold) }
    /**
     * Uses the default font weight, unlike the other labels in this object, which set one.
     */
    val closeText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_close)) }
}
