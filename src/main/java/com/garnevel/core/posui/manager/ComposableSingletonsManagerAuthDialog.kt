/*
 * Holds the dialog's fixed text contents as single lambda instances in an object, so every use
 * site passes the same instance instead of creating a new lambda on each composition. Each lambda
 * reads its string resource when composed, so the text follows the current configuration.
 */
package com.garnevel.core.posui.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

/** Shared text content used by the manager authorization dialog. */
object ComposableSingletonsManagerAuthDialog {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton.
     */
    internal val approveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.manager_auth_approve))
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * There is no receiver, which matches the label slot of Material 3 text fields; it shows the
     * same string resource as reasonLabel.
     */
    internal val otherReasonLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.manager_auth_reason))
    }

    internal val reasonLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.manager_auth_reason))
    }
}
