/*
 * Holds composable lambdas as values in a single object, so each use in the sign-up flow shares
 * one instance. Three place a localized label in a row slot, one shows the QR-scan title, and two
 * draw nothing.
 */
package com.garnevel.core.litesignup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.signupkit.ui.Text

/** Static composable lambdas used by the lite sign-up flow. */
internal object `ComposableSingletons$LiteSignUpFlowKt` {
    /**
     * Has an empty body, so a column slot given this lambda adds no UI.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
    }

    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_cancel))
    }

    internal val scanQrTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.lsu_scan_qr_title))
    }

    internal val keepGoingText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_keep_going))
    }

    internal val leaveSignupText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_leave_signup))
    }
}
