/*
 * Stores each fixed piece of the stock-ops settings screen's content as a composable lambda held
 * in a field, so every use reads the same instance instead of creating a new lambda. Each label
 * resolves its text through stringResource during composition, so it follows the current locale.
 * Lambdas with a RowScope receiver can fill row-content slots, and the ColumnScope one can fill a
 * column slot.
 */
package com.garnevel.core.stockops.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.garnevel.core.stockops.R

// Shared composable content lambdas used by the stock-ops settings screen.
internal object `ComposableSingletons$StockOpsSettingsScreenKt` {

    /**
     * Emits nothing, so a column slot given this lambda adds no children.
     */
    val emptyExtraSections: @Composable ColumnScope.() -> Unit = {
    }

    val settingsTitleText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_title),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
     * accessibility services a label for it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.stockops_settings_back),
        )
    }

    val saveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_save))
    }

    val resetDefaultText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_default))
    }

    /**
     * The error-colored text follows the active MaterialTheme's color scheme, which sets device
     * reset apart from the plain labels.
     */
    val resetDeviceText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_reset_device),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val resetConfirmText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_reset_confirm),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_cancel))
    }

    val resetTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_title))
    }

    val resetMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_message))
    }
}
