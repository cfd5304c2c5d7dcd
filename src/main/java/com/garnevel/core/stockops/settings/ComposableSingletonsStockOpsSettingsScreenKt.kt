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

    val `lambda$315623228`: @Composable ColumnScope.() -> Unit = {
    }

    val `lambda$142912286`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_title),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The icon has no visible text, so the content description is what screen readers announce for
     * the back action.
     */
    val `lambda$_1271565378`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.stockops_settings_back),
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val `lambda$814770453`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_save))
    }

    val `lambda$1786911906`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_default))
    }

    /**
     * The error color marks resetting the device as destructive.
     */
    val `lambda$814606359`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_reset_device),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The confirm step uses the same error color as the reset button.
     */
    val `lambda$_1159574872`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.stockops_settings_reset_confirm),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val `lambda$136880042`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_settings_cancel))
    }

    val `lambda$_1884086097`: @Composable () -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_title))
    }

    val `lambda$_1235858640`: @Composable () -> Unit = {
        Text(stringResource(R.string.stockops_settings_reset_message))
    }
}
