package com.garnevel.core.litesignup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.signupkit.ui.Text

/** Static composable lambdas used by the lite sign-up flow. */
internal object `ComposableSingletons$LiteSignUpFlowKt` {
    /**
     * Empty content slot, held as one shared instance so callers reuse it instead of allocating a
     * new lambda.
     */
    internal val `lambda$-881185498`: @Composable ColumnScope.() -> Unit = {
    }

    internal val `lambda$429884818`: @Composable () -> Unit = {
    }

    /**
     * Row-scoped label slots; stringResource resolves at composition, so labels follow the current
     * locale.
     */
    internal val `lambda$-1121769677`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_cancel))
    }

    internal val `lambda$-1755385586`: @Composable () -> Unit = {
        Text(stringResource(R.string.lsu_scan_qr_title))
    }

    internal val `lambda$1656577115`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_keep_going))
    }

    internal val `lambda$-1894247086`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lsu_leave_signup))
    }
}
