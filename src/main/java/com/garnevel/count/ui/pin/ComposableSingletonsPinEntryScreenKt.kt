/*
 * Keeps three composable lambdas as object fields, so callers reuse one instance each instead of
 * building a new lambda on every recomposition.
 */
package com.garnevel.count.ui.pin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.AppVersionBadge
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.count.R

internal object ComposableSingletonsPinEntryScreenKt {
    /**
     * Needs a RowScope receiver, so it fits only row-content slots such as a button's.
     */
    val continueUnattributedLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pin_continue_unattributed))
    }

    /**
     * The description is resolved from resources during composition, so it follows the current
     * locale.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            KhaiDIcons.sliders,
            contentDescription = stringResource(R.string.session_settings),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val appVersionBadge: @Composable () -> Unit = {
        AppVersionBadge()
    }
}
