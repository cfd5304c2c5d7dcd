/*
 * Holds the answer screen's slot contents as lambdas stored once in an object, so the screen
 * receives the same instance on every recomposition rather than a newly built lambda. Each label
 * is looked up through stringResource while composing, so it follows the current locale.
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
 * Composable lambdas used by [AppOrderAnswerScreen].
 */
object AppOrderAnswerScreenLambdas {
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back)) }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed directly as a button's content.
     */
    val cantDoText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_cant_do), fontWeight = FontWeight.ExtraBold) }
    /**
     * Draws the same arrow and content description as backIcon.
     */
    val topBarBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back)) }
    val backText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_back), fontWeight = FontWeight.ExtraBold) }
}
