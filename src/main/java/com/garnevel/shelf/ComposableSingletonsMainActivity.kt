/*
 * Holds three composable lambdas as object fields, so each call site receives the same instance on
 * every recomposition.
 */
package com.garnevel.shelf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.stockops.R

/** Text contents of the idle dialog: its title and its two text buttons. */
internal object ComposableSingletonsMainActivity {
    val idleTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.stockops_idle_title))
    }

    /**
     * The RowScope receiver matches Material3 button content slots; idleLock below uses the same
     * shape.
     */
    val idleContinue: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_idle_continue))
    }

    val idleLock: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stockops_idle_lock))
    }
}
