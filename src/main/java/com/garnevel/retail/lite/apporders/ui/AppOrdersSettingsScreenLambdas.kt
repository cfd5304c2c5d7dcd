/*
 * Collects the settings screen's titles, icons and labels as lambdas created once in an object,
 * shared by the screen and its sub-composables. Lambdas without a receiver fill plain slots such
 * as a title or icon. Those with a RowScope receiver fill button content.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.garnevel.core.designsystem.theme.slateGrey
import com.garnevel.retail.lite.R

/**
 * Composable lambdas used by [AppOrdersSettingsScreen] and its
 * sub-composables.
 */
object AppOrdersSettingsScreenLambdas {
    val titleText: @Composable () -> Unit = { Text(stringResource(R.string.ao_title), fontWeight = FontWeight.ExtraBold) }
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back)) }
    val addQrText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_add_qr), fontWeight = FontWeight.ExtraBold) }
    val resumeText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.ao_resume), fontWeight = FontWeight.Bold) }
    /**
     * The ">" is a literal rather than a string resource, so it is not translated. It is tinted
     * with the design system's slateGrey.
     */
    val chevronText: @Composable () -> Unit = { Text(">", color = slateGrey, fontWeight = FontWeight.ExtraBold) }
    val q1Text: @Composable () -> Unit = { Text(stringResource(R.string.ao_q1), fontWeight = FontWeight.ExtraBold) }
    /**
     * Draws the same arrow and description as backIcon.
     */
    val settingsBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back)) }
    val pickerSearchText: @Composable () -> Unit = { Text(stringResource(R.string.ao_picker_search)) }
    /**
     * The null contentDescription marks this icon as decorative, so accessibility services do not
     * announce it.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
}
