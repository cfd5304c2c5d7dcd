/*
 * Supplies ready-made composable slot content for the count screen: short button and field labels,
 * dialog titles, a finish button body and an early-finish chip. Values typed RowScope.() -> Unit
 * fit the row-shaped content slot of material3 buttons, while plain () -> Unit values fit title
 * and label slots. Each val holds one lambda, and no state is shared between them.
 */
package com.garnevel.count.ui.count

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R

/** Lambdas de [CountScreen] cacheadas (sin capturas) para evitar recomposición. */
internal object `ComposableSingletons$CountScreenKt` {
    internal val finishText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.count_finish)) }

    internal val cancelFinishText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.count_cancel)) }

    /**
     * Lays out an 18 dp flag icon, a 6 dp gap and the label in the button's row; the icon's null
     * content description leaves only the text for accessibility services.
     */
    internal val finishButtonContent: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Flag,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
        Spacer(Modifier.width(6.dp))
        Text("Finish")
    }

    internal val finishTitle: @Composable () -> Unit = { Text(stringResource(R.string.count_finish_title)) }

    /**
     * Builds its own Row because this slot has no RowScope receiver; 8 dp horizontal and 3 dp
     * vertical padding, with 4 dp between icon and text, set the chip's size.
     */
    internal val earlyChipContent: @Composable () -> Unit = { Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 13 dp lock icon and the text below both use warnInk, so the whole chip shows in one
        // warning colour.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = warnInk
        )
        Text(
            text = stringResource(R.string.count_early_chip),
            color = warnInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }
    }

    internal val retryText: @Composable RowScope.() -> Unit = { Text("Retry") }

    internal val typeBarcodeTitle: @Composable () -> Unit = { Text("Type barcode") }

    internal val barcodeLabel: @Composable () -> Unit = { Text("Barcode") }

    internal val addText: @Composable RowScope.() -> Unit = { Text("Add") }

    internal val cancelManualEntryText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Same content as dismissRollBackText but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val dismissSupersededText: @Composable RowScope.() -> Unit = { Text("Dismiss") }

    internal val dismissRollBackText: @Composable RowScope.() -> Unit = { Text("Dismiss") }

    internal val cancelCaptureText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val nameOrBarcodeLabel: @Composable () -> Unit = { Text("Name or barcode") }

    internal val closeSearchText: @Composable RowScope.() -> Unit = { Text("Close") }

    internal val productNameLabel: @Composable () -> Unit = { Text("Product name") }

    internal val addAndCountText: @Composable RowScope.() -> Unit = { Text("Add and count") }

    /**
     * Matches cancelManualEntryText and cancelCaptureText in content while remaining its own
     * value.
     */
    internal val cancelNewProductText: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
