/*
 * Holds the fixed composable pieces of the printer setup UI as values in one object, so each
 * lambda is built once when the object initializes and the same instance is reused wherever it is
 * passed. Most pieces read their text from string resources when they compose, so they follow the
 * current locale. The two field placeholders are literal strings instead. Lambdas typed with a
 * RowScope receiver can only run inside a row scope, and the rest can run anywhere.
 */
package com.garnevel.core.posui.printing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.R

internal object `ComposableSingletons$PrinterSetupScreenKt` {

    internal val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.printer_title), fontWeight = FontWeight.Bold)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.printer_back)
        )
    }

    /**
     * The padding keeps the label clear of its badge's edges, and onPrimary is the Material colour
     * meant for content drawn over the primary colour.
     */
    internal val inUseBadgeText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.printer_badge_in_use),
            modifier = Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp
            ),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val thaiCodePageTestText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.printer_thai_code_page_test))
    }

    internal val bluetoothAllowText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.printer_bt_allow))
    }

    internal val bluetoothOpenSettingsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.printer_bt_open_settings))
    }

    internal val hostLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.printer_net_host))
    }

    /**
     * This hint and the port hint below are literals, so they read the same in every locale.
     */
    internal val hostPlaceholder: @Composable () -> Unit = {
        Text("192.168.1.50")
    }

    internal val portLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.printer_net_port))
    }

    internal val portPlaceholder: @Composable () -> Unit = {
        Text("9100")
    }
}
