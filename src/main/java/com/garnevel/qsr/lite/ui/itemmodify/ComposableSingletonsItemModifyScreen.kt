package com.garnevel.qsr.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.qsr.lite.R

/**
 * Stateless content shared by the item modify screen; each val is created once and reused rather
 * than rebuilt on every recomposition.
 */
object ComposableSingletonsItemModifyScreen {
    val lambda_1391932994: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.items_back)
        )
    }

    /**
     * The error colour marks delete as the destructive action.
     */
    val lambda_1522678531: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.items_delete),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * U+2212 is the true minus sign, not the ASCII hyphen.
     */
    val lambda_1817067064: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2212",
            style = MaterialTheme.typography.headlineSmall
        )
    }

    val lambda_1309010175: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * A literal digit, so it needs no string resource.
     */
    val lambda_1198931410: @Composable () -> Unit = {
        Text(text = "0")
    }

    val lambda_1923365228: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.items_save_changes),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
