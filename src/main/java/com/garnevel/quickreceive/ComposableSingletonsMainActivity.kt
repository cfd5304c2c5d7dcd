/*
 * Holds shared composable lambdas for the idle prompt: its title and the text of its continue and
 * lock buttons, each created once with the object.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.stockops.R as StockOpsR

/**
 * Every string here comes from StockOpsR, the resource class of the stockops module imported under
 * an alias, not from this module's own R.
 */
object `ComposableSingletons$MainActivityKt` {
    @get:JvmName("getLambda\$1870844801\$quickreceive")
    internal val idleContinueTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(StockOpsR.string.stockops_idle_continue))
    }

    @get:JvmName("getLambda\$_710458817\$quickreceive")
    internal val idleLockTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(StockOpsR.string.stockops_idle_lock))
    }

    @get:JvmName("getLambda\$_1849484646\$quickreceive")
    internal val idleTitleLambda: @Composable () -> Unit = {
        Text(stringResource(StockOpsR.string.stockops_idle_title))
    }
}
